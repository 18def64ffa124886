/*
 * Hosts a two-page ViewPager2 under a TabLayout. MainPagerAdapter supplies a new ModulesFragment
 * for each page, and TabLayoutMediator labels each tab from tabNames by page position.
 */
package pl.com.galnolix.android.ksmanager;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import pl.com.galnolix.android.androbonownik.R;

/**
 * Wyświetla widok zawierający listę dostępnych modułów i formularz zamówienia.
 */
public class TKsManagerMainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main);

        TabLayout tabLayout = findViewById(R.id.TABS);
        // Indexed by page position, so it needs at least as many entries as getItemCount returns.
        String[] tabNames = { "Zamówienia i płatności", "Dane" };
        ViewPager2 viewPager = findViewById(R.id.PAGER);
        MainPagerAdapter adapter = new MainPagerAdapter(getSupportFragmentManager(), getLifecycle());
        viewPager.setAdapter(adapter);

        TabLayoutMediator mediator = new TabLayoutMediator(tabLayout, viewPager,
                (tab, position) -> tab.setText(tabNames[position]));
        // attach creates the tabs and keeps tab selection and page swipes in step; without it the
        // TabLayout stays empty.
        mediator.attach();
    }

    /**
     * Tied to the activity's fragment manager and lifecycle, so page fragments are created on
     * demand as the pager needs them.
     */
    private static class MainPagerAdapter extends FragmentStateAdapter {

        public MainPagerAdapter(@NonNull FragmentManager fragmentManager, @NonNull Lifecycle lifecycle) {
            super(fragmentManager, lifecycle);
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            // Every position, including 1, falls through to default and gets a new
            // ModulesFragment.
            switch (position) {
                case 0:
                default:
                    return new ModulesFragment();
            }
        }

        @Override
        public int getItemCount() {
            // Two pages, matching the two entries in tabNames.
            return 2;
        }

    }
}
