/*
 * Displays a file from the app's files directory under "log/" and keeps following it as it grows.
 * A BackgroundTask reads the whole file off the UI thread, onResult builds a LogAdapter and
 * scrolls to the end, and a separate thread then reads the same open reader once a second and
 * posts new lines to the UI thread. Pinch zoom through ZoomTouchListener changes the text size,
 * which onDestroy saves to settings while also clearing running to stop the polling.
 */
package pl.com.galnolix.android.androbonownik.gastroset.adapter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

import app.util.TextUtils;

import lombok.SneakyThrows;

import pl.com.galnolix.android.androbonownik.BackgroundTask;
import pl.com.galnolix.android.androbonownik.R;
import pl.com.galnolix.android.androbonownik.TAppAndroBiller;

public class LogsFragment extends Fragment {
    LogAdapter adapter;
    RecyclerView logsList;
	int textSize;
	/**
	 * Volatile because onDestroy writes it on the UI thread while the polling thread reads it.
	 */
	volatile boolean running = true;
	String fileName;

	public LogsFragment() {
	}

	/**
	 * The file name is kept in the arguments Bundle so that it survives when the system re-creates
	 * the fragment through the no-argument constructor.
	 */
	public LogsFragment(String fileNameToRead) {
		Bundle args = new Bundle();
		args.putString("FILE_NAME", fileNameToRead);
		setArguments(args);
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		// requireArguments() throws if no arguments were set, for example when the no-argument
		// constructor was used on its own.
		fileName = requireArguments().getString("FILE_NAME");
		LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
		logsList.addItemDecoration(new DividerItemDecoration(logsList.getContext(), RecyclerView.VERTICAL));
		logsList.setLayoutManager(layoutManager);

		new BackgroundTask<>(getActivity(), new BackgroundTask.Callback2<ArrayList<String>>() {
			// The reader stays open after compute() so that watchFile can continue from where
			// readLines stopped.
			FileInputStream inputStream;
			BufferedReader br;

			@SneakyThrows
			@Override
			public ArrayList<String> compute() {
				// For a name of "app.log" the path is the files directory followed by
				// "/log/app.log".
				inputStream = new FileInputStream(
						requireActivity().getApplicationContext().getFilesDir() +
								"/log/" + fileName
				);
				br = new BufferedReader(new InputStreamReader(inputStream));


				return readLines(br);
			}

			@Override
			public void onResult(ArrayList<String> result) {
				adapter = new LogAdapter(result);
				adapter.setTextSize(textSize);
				logsList.setAdapter(adapter);
				logsList.scrollToPosition(result.size() - 1);
				// The polling thread starts only after the initial load has reached the adapter.
				new Thread(() -> watchFile(layoutManager)).start();
			}

			// Polls the open log file once a second for newly appended lines
			private void watchFile(LinearLayoutManager layoutManager) {
				while (running) {
					ArrayList<String> newLines = new ArrayList<>();
					// Reads every line available right now. readLine() returning null at the end
					// of the file, or any exception, ends this pass, and the next pass picks up
					// lines appended in the meantime.
					while (true) {
						try {
							String line = br.readLine();
							if (line == null) break;
							newLines.add(line);
						} catch (Exception e) {
							break;
						}
					}

					// After the fragment is detached getActivity() is null, and the lines read in
					// that pass are dropped.
					if (getActivity() != null) {
						getActivity().runOnUiThread(() -> appendLines(layoutManager, newLines));
					}

					TextUtils.sleep(1000);
				}
				// The reader is closed on the polling thread only once running has been cleared.
				try {
					br.close();
				} catch (IOException ignored) {
				}
			}

			private void appendLines(LinearLayoutManager layoutManager, ArrayList<String> items) {
				// Scrolls automatically only if the last row was visible before appending; with
				// 100 rows the last visible position must be 99.
				boolean scrollToDown = layoutManager.findLastVisibleItemPosition() == adapter.getItemCount() - 1;

				for (String item : items) {
					adapter.addLog(item);
				}
				if (scrollToDown) logsList.smoothScrollToPosition(adapter.getItemCount() - 1);
			}

		}, R.string.fragment_logs_loading).startTask();
	}

	@SneakyThrows
	public ArrayList<String> readLines(BufferedReader br) {
		ArrayList<String> lines = new ArrayList<>();
		while (true) {
			try {
				String line = br.readLine();
				if (line == null) break;
				lines.add(line);
			} catch (IOException e) {
				e.printStackTrace();
				throw e;
			}
		}
		return lines;
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		final View mainView = requireActivity().getLayoutInflater().inflate(R.layout.fragment_display_logs, null);
		logsList = mainView.findViewById(R.id.logsList);
		logsList.setLayoutManager(new LinearLayoutManager(getContext()));
		logsList.setItemAnimator(new DefaultItemAnimator());

		// The saved size defaults to 10 and is written back under the same key in onDestroy.
		textSize = TAppAndroBiller.getInstance().getSettings().getInt("ShowLogs/TextSize", 10);
		// The zoom starts from the saved size, so the first pinch scales from it.
		logsList.addOnItemTouchListener(new ZoomTouchListener(textSize));

		return mainView;
	}

	@Override
	public void onDestroy() {
		// Ends the polling thread of watchFile.
		running = false;
		// The adapter is still null if the view is destroyed before loading finishes, and in that
		// case the size is not saved.
		if (adapter != null) {
			TAppAndroBiller.getInstance().getSettings()
					.edit()
					.putInt("ShowLogs/TextSize", adapter.getTextSize())
					.commit();
		}
		super.onDestroy();
	}
}
