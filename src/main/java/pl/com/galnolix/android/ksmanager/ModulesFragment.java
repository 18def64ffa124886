/*
 * Shows a fixed set of modules in a ListView, lets the user tick them and keeps an order total up
 * to date. onCreateView builds the modules list and stores totalText. The row and checkbox
 * listeners in ModuleAdapter then flip each Module's selected flag and call updateTotal, which
 * sums that same list, so both fields must be set before any row is touched. The order button only
 * checks that something is ticked. The view also shows a fiscal config value and the app version,
 * each with fallback text, and a description that collapses to four lines.
 */
package pl.com.galnolix.android.ksmanager;

import android.content.Context;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import app.dialog.BaseApplication;
import app.data.DataException;
import app.logging.Logger;
import app.logging.LoggerFactory;
import pl.com.galnolix.android.androbonownik.R;
import app.decimal.Decimals;

/**
 * Fragment interfejsu użytkownika, wyświetla listę z dostępnymi modułami oraz ich
 * parametry. Zawiera także formularz składania zamówienia na wybrane moduły.
 * Odczytuje dane fiskalne oraz informację o wersji aplikacji.
 */
public class ModulesFragment extends Fragment {

    private List<Module> modules;   // Lista modułów
    private TextView totalText;     // Komponent prezentujący bieżącą wartość zamówienia
    private final Logger log = LoggerFactory.getLogger("KSM", BaseApplication.getLogger());
    /**
     * Shared by toggleDescription: false means the description is collapsed to four lines, and
     * each tap flips it.
     */
    private boolean expanded = false;

    /**
     * One list row's data. Its private getters are still reachable from the fragment and the
     * adapter, because all three sit in the same outer class.
     */
    static class Module {
        String name;
        String status;
        double price;
        boolean selected;

        Module(String name, String status, double price) {
            this.name = name;
            this.status = status;
            this.price = price;
            // Every module starts unticked.
            this.selected = false;
        }

        private boolean isSelected() {
            return selected;
        }

        private String getName() {
            return name;
        }

        private double getPrice() {
            return price;
        }

        private String getStatus() {
            return status;
        }

        private void setSelected(boolean selected) {
            this.selected = selected;
        }
    }

    /**
     * Binds Module items to module_item rows and reuses inflated rows through a ViewHolder kept in
     * each row's tag.
     */
    private class ModuleAdapter extends ArrayAdapter<Module> {

        public ModuleAdapter(Context context, int resource, List<Module> items) {
            super(context, resource, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Module p = getItem(position);
            ViewHolder viewHolder;
            // A new row is inflated and its child views are looked up once; a recycled row gets
            // them back from its tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.module_item, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.nameView = convertView.findViewById(R.id.NAME);
                viewHolder.checkBox = convertView.findViewById(R.id.CHECKBOX);
                viewHolder.priceView = convertView.findViewById(R.id.PRICE);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            // Drops the listener left from the row's previous item before setChecked runs below.
            // Otherwise, on a recycled row, setChecked would fire that old listener and overwrite
            // the selected flag of the module the row showed before.
            viewHolder.checkBox.setOnCheckedChangeListener(null);
            if (p != null) {
                viewHolder.checkBox.setChecked(p.isSelected());
                viewHolder.nameView.setText(p.getName());

                // For status S and price 22.50 this gives S, a line break, then "Kup za: 22.50
                // PLN". %.2f follows the default locale, so a Polish locale prints 22,50.
                String txt = p.getStatus() + "\nKup za: " + String.format("%.2f", p.getPrice()) + " PLN";
                viewHolder.priceView.setText(txt);
            }

            final ViewHolder finalHolder = viewHolder;
            // A tap anywhere on the row toggles the module. setChecked also fires the checkbox
            // listener set below, which writes the same flag and recomputes the total before
            // setSelected and updateTotal run here.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (p != null) {
                            // getItem(position) is the same Module as p, so this reads its current
                            // flag rather than the state at the time the row was bound.
                            boolean alreadySelected = getItem(position) != null && getItem(position).isSelected();
                            if (alreadySelected) {
                                finalHolder.checkBox.setChecked(false);
                                p.setSelected(false);
                            } else {
                                finalHolder.checkBox.setChecked(true);
                                p.setSelected(true);
                            }
                        }
                        updateTotal();
                    }
                    catch (Exception ex) {
                        // A failure is only logged as a warning, prefixed with the ERROR_PREFIX
                        // string; the tap has no further effect.
                        log.write(Level.WARNING, getResources().getString(R.string.ERROR_PREFIX) + ex.getMessage());
                    }
                }
            });

            // Handles taps on the checkbox itself. It is attached after the checked state is set
            // above, so binding a row never triggers it.
            viewHolder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    try {
                        if (getItem(position) != null) {
                            getItem(position).setSelected(isChecked);
                            updateTotal();
                        }
                    } catch (Exception ex) {
                        log.write(Level.WARNING, getResources().getString(R.string.ERROR_PREFIX) + ex.getMessage());
                    }
                }
            });
            return convertView;
        }

        private class ViewHolder {
            TextView nameView;
            CheckBox checkBox;
            TextView priceView;
        }

    }

    /**
     * Switches between 100 and 4 maximum lines. 4 is the same limit setupDescription uses to
     * decide whether the toggle is shown at all.
     */
    private void toggleDescription(TextView descriptionToggle, TextView description, View view) {
        expanded = !expanded;
        if (expanded) {
            descriptionToggle.setText(getResources().getString(R.string.HIDE_DESCRIPTION));
            description.setMaxLines(100); // Rozwiń tekst
        } else {
            description.setMaxLines(4); // Zwiń tekst do 4 linii
            descriptionToggle.setText(getResources().getString(R.string.SHOW_DESCRIPTION)); // Ustaw ponownie tekst przycisku
        }
    }

    /**
     * Must run after the description is laid out, because getLineCount reports 0 before that. With
     * 4 lines or fewer the toggle is hidden, so text of exactly 4 lines gets no toggle.
     */
    private void setupDescription(TextView description, TextView descriptionToggle) {
        // Makes links inside the description text clickable.
        description.setMovementMethod(LinkMovementMethod.getInstance());
        int lineCount = description.getLineCount();
        Log.d("Jan","LINIE " + lineCount);
        if (lineCount <= 4) {
            // Ukryj przycisk, jeśli tekst ma 4 lub mniej linii
            descriptionToggle.setVisibility(View.GONE);
        } else {
            // Dodaj przycisk "Pokaż więcej"
            descriptionToggle.setText(getResources().getString(R.string.SHOW_DESCRIPTION)); // Ustaw tekst przycisku

            // Dodaj listener do przycisku
            descriptionToggle.setOnClickListener(v -> toggleDescription(descriptionToggle, description, v));
        }
    }

    /**
     * Sums the prices of ticked modules, rounds half up to two places, writes the amount into
     * totalText through TOTAL_FORMAT and returns it. Ticking 22.50 and 32.42 can leave a tiny
     * binary error in the double sum; rounding brings it back to 54.92. This needs modules and
     * totalText from onCreateView.
     */
    public double updateTotal()
    {
        double total = 0;
        for (Module module : modules) {
            if (module.isSelected())
                total += module.getPrice();
        }
        total = Decimals.ofDouble(total).roundHalfUp(2).doubleValue();
        String totalValue = String.format("%.2f", total);
        totalText.setText(getResources().getString(R.string.TOTAL_FORMAT, totalValue));
        return total;
    }

    /**
     * Scans every module and shows a short, centred toast only when none is ticked. With at least
     * one module ticked it does nothing.
     */
    private void showSelectionWarning(View view) {
        boolean hasSelection = false;
        for (int k = 0; k < modules.size(); k++) {
            if (modules.get(k).isSelected() == true)
                hasSelection = true;
        }
        if (hasSelection == false) {
            Toast warning = Toast.makeText(getContext(), getResources().getString(R.string.SELECT_MODULE_WARNING), Toast.LENGTH_SHORT);
            warning.setGravity(Gravity.CENTER, 0, 0);
            // A text toast has no view to colour from Android 11 (API 30) on; it then shows plain.
            if (warning.getView() != null) {
                warning.getView().setBackgroundColor(getResources().getColor(R.color.WARNING_BACKGROUND));
                // These padding values are in pixels.
                warning.getView().setPadding(15, 15, 15, 15);
                TextView text = warning.getView().findViewById(android.R.id.message);
                text.setTextColor(getResources().getColor(R.color.WARNING_TEXT));
            }
            warning.show();
        }
    }

    /**
     * Inflates the layout, fills the info fields, builds modules and its adapter, and wires the
     * order button. It stores totalText for later updateTotal calls.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.modules, container, false);
        Button orderButton = view.findViewById(R.id.ORDER_BUTTON);
        totalText = view.findViewById(R.id.TOTAL);
        TextView fiscalDate = view.findViewById(R.id.FISCAL_DATE);
        TextView ipAddress = view.findViewById(R.id.IP_ADDRESS);

        try {
            // Any exception from this config lookup leaves "-" in the field.
            fiscalDate.setText(BaseApplication.getInstance().getDatabase().getConfigValue("FiscalModule", "FiscalizationDateAndNIP_UniqueNo"));
        } catch (Exception e) {
            fiscalDate.setText ("-");
        }
        try {
            ipAddress.setText(BaseApplication.getInstance().getAppVersion().getVersionString());
        } catch (Exception e) {
            ipAddress.setText ("0.0.0.0");
        }

        // Ustaw mechanizm "Pokaż więcej"
        TextView description = view.findViewById(R.id.DESCRIPTION);
        TextView descriptionToggle = view.findViewById(R.id.DESCRIPTION_TOGGLE);


        // Posted so that setupDescription runs after the next layout pass, once the description's
        // line count is known.
        descriptionToggle.post(() -> setupDescription(description, descriptionToggle));

        ListView list = view.findViewById(R.id.LIST);
        // Passing container gives the header layout params without attaching it. The ListView
        // offsets positions past the header, so the adapter still sees module indexes from 0.
        View listHeader = getLayoutInflater().inflate(R.layout.list_header, container, false);
        list.addHeaderView(listHeader);

        RecyclerView recyclerView = view.findViewById(R.id.RECYCLER);

        // Parallel arrays: index k gives one module's name, status and price. The loop runs over
        // moduleNames, so a shorter statuses or prices array would throw.
        String[] moduleNames = { "Gastro Demo", "Jan Kowalski", "Moduł trift", "Testy modułu nieznanego pochodzenia" };
        String[] moduleStatuses = { "Wyłączony", "Demo do dnia 18.03.2025", "Zakupiony - bezterminowo", "Demo wygasło" };
        double[] modulePrices = { 246.00, 22.50, 32.42, 99.00 };

        modules = new ArrayList<>();
        for (int k = 0; k < moduleNames.length; k++) {
            Module module = new Module(moduleNames[k], moduleStatuses[k], modulePrices[k]);
            modules.add(module);
        }
        // The adapter holds this same list, so the flags it sets are what updateTotal and
        // showSelectionWarning read.
        ModuleAdapter adapter = new ModuleAdapter(inflater.getContext(), R.layout.module_item, modules);

        list.setAdapter(adapter);
        orderButton.setOnClickListener(
            (v) -> {
                showSelectionWarning(v);
            }
        );

        // When the RecyclerView has no child views at this point, it is hidden and EMPTY_TEXT is
        // shown in its place.
        if (recyclerView.getChildCount() == 0)
        {
            recyclerView.setVisibility(View.GONE);
            view.findViewById(R.id.EMPTY_TEXT).setVisibility(View.VISIBLE);
        }

        return view;
    }

}
