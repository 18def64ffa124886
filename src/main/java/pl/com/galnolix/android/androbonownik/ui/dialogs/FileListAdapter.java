/*
 * Lists one directory's entries as rows for a file picker, using the given FileFilter and sorting
 * them, with a ".." entry first when the directory has a parent. loadDirectory replaces the
 * adapter contents. When a dialog fragment with a live dialog is held, loadDirectory also retitles
 * that dialog with the canonical path. getView fills recycled rows. Files show their formatted
 * size, and PNG/JPEG files get a thumbnail that is decoded on a background thread and then posted
 * to the UI thread. Other files and directories get a static icon chosen by device type.
 */
package pl.com.galnolix.android.androbonownik.ui.dialogs;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.Arrays;

import app.device.PosDevice;
import app.util.TextUtils;

import pl.com.galnolix.android.androbonownik.R;
import pl.com.galnolix.android.androbonownik.TAppAndroBiller;

/**
 * Adapter listy plikow i katalogow z miniaturami obrazow.
 */

public class FileListAdapter extends ArrayAdapter<File>
{
	/**
	 * Used both to inflate rows and, cast to Activity, to post thumbnails back, so it must be an
	 * Activity whenever image rows are shown.
	 */
	private final Context context;
	private final FileFilter filter;
	private DialogFragment dialogFragment;

	public FileListAdapter(Context context, File rootDirectory, FileFilter filter) {
		super(context, R.layout.rowlayout_dialogsel_imagelist);
		
		this.context = context;
		this.filter = filter;
		
		// The adapter is filled during construction, so it already holds the root listing when it
		// is attached to a list.
		loadDirectory(rootDirectory);
	}

	/**
	 * Only the file name is lowercased, so extensions must be passed in lower case; an upper-case
	 * ".PNG" argument would never match, and no arguments yields false.
	 */
	private boolean hasExtension(File file, String ... extensions) {
		
		for(String ext : extensions) {
			if(file.getName().toLowerCase().endsWith(ext)) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Skaluje bitmape do zadanej szerokosci z zachowaniem proporcji
	 * 
	 * @param bitmap
	 * @param newWidth
	 */
	private Bitmap scaleBitmap(Bitmap bitmap, int newWidth) {
		
	    float originalWidth = bitmap.getWidth();
	    float originalHeight = bitmap.getHeight();
	    // Float division keeps the aspect ratio exact before rounding: a 400x300 bitmap scaled to
	    // width 100 gets height round(100 / 1.333) = 75.
	    int newHeight = Math.round(newWidth / (originalWidth / originalHeight));
	    
	    // The false flag asks for unfiltered scaling, which is faster and adequate for small
	    // thumbnails.
	    return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, false);
	}
	
	public void loadDirectory(File rootDirectory) {
		
		try {
			
			if(dialogFragment!=null&&dialogFragment.getDialog()!=null) {
				
				Dialog dialog = (Dialog) dialogFragment.getDialog();
				// getCanonicalPath can throw IOException, which the catch below swallows, leaving
				// both the title and the current list unchanged.
				String sRootDirectory = rootDirectory.getCanonicalPath().toString();
				dialog.setTitle(sRootDirectory.isEmpty()? "/" : sRootDirectory);
			}
			
			// listFiles returns null when the path is not a readable directory; the old contents
			// then stay in place.
			File[] files = rootDirectory.listFiles(filter);
			
			if(files!=null) {
				// File ordering compares path names, so directories and files are interleaved
				// alphabetically rather than grouped.
				Arrays.sort(files);
				clear();
				
				// Only the filesystem root has no canonical parent, so ".." is omitted there;
				// getView recognises this entry by its path ending in "..".
				if(rootDirectory.getCanonicalFile().getParentFile()!=null)
					add(new File(rootDirectory, ".."));
				for(File file : files) {
				add(file);
				}
				notifyDataSetChanged();
			}
		} catch(IOException e) { }
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		if(convertView==null) {
			
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.rowlayout_dialogsel_imagelist, parent, false);
		}
		
		TextView fileName = (TextView) convertView.findViewById(R.id.row_dialogsel_tvFileName);
		TextView fileSize = (TextView) convertView.findViewById(R.id.row_dialogsel_tvFileSize);
		TextView imageSize = (TextView) convertView.findViewById(R.id.row_dialogsel_tvImageSize);
		ImageView image = (ImageView) convertView.findViewById(R.id.row_dialogsel_img);
		File item = getItem(position);
		fileName.setText(item.getName());
		// The tag records which file the row currently shows, so the background thread can tell
		// whether the row was recycled before its thumbnail was ready.
		image.setTag(item);
		
		if(item.isFile()) {
			
			fileSize.setText(TextUtils.formatFileSize(item.length()));
			
	        if(hasExtension(item, ".png", ".jpg", ".jpeg")) {
	            
	        	final File item2 = item;
	        	final TextView imageSize2 = imageSize;
	        	final ImageView image2 = image;
	        	// Clearing the image and hiding the size stops a recycled row from showing the
	        	// previous file's thumbnail while the new one loads.
	        	image.setImageDrawable(null);
	        	imageSize.setVisibility(View.GONE);
	        	
	        	// Miniatura jest wczytywana w tle
	        	new Thread(new Runnable() {
					
					@TargetApi(Build.VERSION_CODES.KITKAT)
					@Override
					public void run() {
						
						final BitmapFactory.Options opts = new BitmapFactory.Options();
						// A bounds-only decode fills outWidth and outHeight without allocating
						// pixels.
						opts.inJustDecodeBounds = true;
						BitmapFactory.decodeFile(item2.getPath(), opts);
						final int origWidth = opts.outWidth;
						final int origHeight = opts.outHeight;
						opts.inJustDecodeBounds = false;
						opts.inSampleSize = 1;
						// Doubles the sample size while the subsampled width stays at least 100.
						// For width 1000, sizes 2, 4 and 8 pass (500, 250, 125), and 16 fails
						// (62), so the decode is about 125 wide. If the bounds decode failed,
						// outWidth is negative, the loop does not run, and the next decode returns
						// null.
						while (origWidth / (opts.inSampleSize * 2) >= 100)
							opts.inSampleSize *= 2;
						final Bitmap bitmap = BitmapFactory.decodeFile(item2.getPath(), opts);
						// Plik, ktorego nie da sie zdekodowac, zostaje bez miniatury
						if (bitmap == null)
							return;
						final Bitmap newBitmap = scaleBitmap(bitmap, 100);
						
				        ((Activity) context).runOnUiThread(new Runnable() {
				            @Override
				            public void run() {
				            	
				            	// Drops the result if the row has been rebound to another file in
				            	// the meantime.
				            	if (!item2.equals(image2.getTag()))
				            		return;
				            	image2.setImageBitmap(newBitmap);
					    		imageSize2.setVisibility(View.VISIBLE);
					    		// Shows the original image dimensions from the bounds decode, not
					    		// the thumbnail size.
					    		imageSize2.setText(
					    				String.format("%dx%d px", origWidth,
					    							origHeight));
				            }
				        });
					}
				}).start();
			}
			else {
				// Novitus-family, NexGo and K2Pay devices use the 128 icon set, and all other
				// devices use the white su1 set.
				image.setImageResource(TAppAndroBiller.getInstance().getDeviceType().isNovitusFamily()  || TAppAndroBiller.getInstance().getDeviceType().getModel() == PosDevice.DeviceModel.NexGo  || TAppAndroBiller.getInstance().getDeviceType().getModel() == PosDevice.DeviceModel.K2Pay? R.drawable.icon_file_128 : R.drawable.su1_icon_file_white);
	    		imageSize.setVisibility(View.GONE);
	        }
			
		} else {
			
			// Cleared explicitly because a recycled row may still carry a file size.
			fileSize.setText("");
			
    		imageSize.setVisibility(View.GONE);
			// Entries whose path ends in ".." get the up icon and other directories get the folder
			// icon, with the same device split as for files.
			image.setImageResource(item.getPath().endsWith("..") ?  (TAppAndroBiller.getInstance().getDeviceType().isNovitusFamily()  || TAppAndroBiller.getInstance().getDeviceType().getModel() == PosDevice.DeviceModel.NexGo  || TAppAndroBiller.getInstance().getDeviceType().getModel() == PosDevice.DeviceModel.K2Pay? R.drawable.icon_up_128 : R.drawable.su1_icon_up_white) : (TAppAndroBiller.getInstance().getDeviceType().isNovitusFamily()  || TAppAndroBiller.getInstance().getDeviceType().getModel() == PosDevice.DeviceModel.NexGo  || TAppAndroBiller.getInstance().getDeviceType().getModel() == PosDevice.DeviceModel.K2Pay? R.drawable.icon_folder_128 : R.drawable.su1_icon_folder_white) );
			
		}
		
		return convertView;
	}
	
}
