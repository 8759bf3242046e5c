/*
 * Builds a popup of actions for one entry of the project list and carries out whichever action the
 * user taps. showAsQuickAction stores the entry's Bundle in mExtras, rebuilds mActionList and tags
 * each item with an ACTION value. Project groups get details or RAW export, show or hide rendered
 * videos, zip and send, delete project and dismiss. Rendered children get watch, in-app share,
 * online publish, delete rendered and dismiss. The one click handler reads the tapped item's tag
 * and mExtras, so showAsQuickAction must run before any click for the handler to see the current
 * entry.
 */
package com.ui.LapseIt.list;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.ui.LapseIt.project.ProjectView;
import com.ui.LapseIt.providers.pro.ProjectsContentProvider;
import com.ui.LapseIt.upload.UploadView;
import com.ui.LapseItPro.R;

import java.io.File;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;

import ui.utils.GeneralUtils;
import ui.utils.NetworkUtils;
import ui.utils.QuickAction.QuickActionItem;
import ui.utils.QuickAction.QuickActionPopup;

/**
 * Handles custom created QuickActionPopups and their individual action items.
 */
public class ListQuickAction extends QuickActionPopup {
	/**
	 * Each value is stored as the tag of one popup item and read back by the click handler's
	 * switch; CANCEL only lets the popup close.
	 */
	public enum ACTION {
        NONE, DETAILS, ZIP, RENDERED, DELETEPROJECT, WATCH, PUBLISH,
        SHARE, DELETERENDERED, CANCEL, RAW
    };

    /**
     * Replaced on every showAsQuickAction call; the handler and dialogs read the keys "directory",
     * "filepath", "thumb", "_id" and "renderedinfo" from it.
     */
    private Bundle mExtras;
    /**
     * Captured only for group entries so the RENDERED action toggles the same group the popup was
     * opened on.
     */
    private int groupPosition;
    /**
     * Expansion state at the moment the popup opened; it picks both the show or hide label and the
     * direction of the RENDERED toggle, so the two always agree.
     */
    private boolean groupExpanded;
    
    /**
     * The list activity, used as Context for intents, dialogs and resources and to reach the
     * expandable list view.
     */
    private ListView parent;

	/**
	 * Size and focus flag go to the superclass; the layout, container id and animation are then
	 * installed so items can be added into that container later.
	 */
	public ListQuickAction(View contentView, ListView listView, int width, int height, boolean fousable) {
		super(contentView, width, height, fousable);
		
		c = listView;
		parent = listView;
		
        // Container
        setContentView(R.layout.quickaction);
        // Container View
        setContainerView(R.id.quickaction_container);
        // Animation
        setContentAnimation(R.anim.trail);
	}
	

    /**
     * Listener for all action items.
     */
	private View.OnClickListener actionClickHandler = new View.OnClickListener() {
		// Highlights the tapped item and dismisses the popup before dispatching, so any dialog or
		// activity opens with the popup already closing.
		@Override
		public void onClick(View v) {
			// Set selected color semi-transparent white
			v.setBackgroundColor(0x30FFFFFF);
			// Dismiss the quick action bar
			dismissWithAnimation(true);

			// Views with no tag skip the switch; a non-null tag is cast to ACTION, so only ACTION
			// values may be used as tags.
			if (v.getTag() != null) {
				switch ((ACTION) v.getTag()) {
				// RAW projects cannot be zipped and sent from here; the alert instead tells the
				// user where the DNG files are.
				case RAW: {
	                String rawDir = mExtras.getString("directory");
	                Log.d("trace", "Exporting RAW at " + rawDir);
	                createRawAlert(parent, rawDir);
	                break;
				}
				case DETAILS: {
					Intent i = new Intent(parent, ProjectView.class);
					i.putExtras(mExtras);
					parent.startActivity(i);
					break;
				}
				// The archive is written inside the directory being zipped, as package.zip; with
				// no "directory" extra nothing happens.
				case ZIP: {
		            final String zipDir = mExtras.getString("directory");
		            if (zipDir != null) {
		            	Toast.makeText(c, parent.getResources().getString(R.string.zip_process), Toast.LENGTH_SHORT).show();
		            	
		            	// See if file exists, if so remove it
		            	File zipFile = new File(zipDir + "/package.zip");
		            	// Removes any package.zip left by an earlier run before a new one is
		            	// built.
		            	if (zipFile != null && zipFile.exists()) {
		            		zipFile.delete();
		            	}
		            	
			            // Zipping runs on a separate thread so the UI thread stays free while the
			            // directory is compressed; the chooser is started from that thread once
			            // the archive exists.
			            new Thread(new Runnable() {
			            	public void run() {
								try {
									File zip = NetworkUtils.zipDirectory(zipDir, zipDir + "/package.zip");
									Log.d("trace", "Zip criado em " + zip.getCanonicalPath());
									Intent share = new Intent();
									share.setAction(Intent.ACTION_SEND);
									share.setType("application/zip");
									share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(zip));
									
									parent.startActivity(Intent.createChooser(share, "Where to send the zip file?"));
									
									// deleteOnExit only marks the archive for removal when the VM
									// exits, so the file stays readable while the chosen app picks
									// it up.
									zip.deleteOnExit();
								} catch (IllegalArgumentException e) {
									e.printStackTrace();
								} catch (IOException e) {
									e.printStackTrace();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}).start();          	
		            }
					break;
				}
				// Toggles the group recorded in showAsQuickAction, using the state captured there
				// rather than rereading it.
				case RENDERED: {
					if (groupExpanded) {
						parent.getExpandableListView().collapseGroup(groupPosition);
					} else {
						parent.getExpandableListView().expandGroup(groupPosition);
					}
					break;
				}
				case DELETEPROJECT: {
					createConfirmDeleteDialog();
					break;
				}
				// Works out the extension; when the path has a space or no extension came back,
				// the text after the last dot is used instead, e.g. "/my clips/out.mp4" splits
				// into "/my clips/out" and "mp4", giving "mp4".
				case WATCH: {
	                String filepath = mExtras.getString("filepath");
	                
	                String extension = MimeTypeMap.getFileExtensionFromUrl(filepath);
	                if (filepath.indexOf(" ") >= 0 || extension.length() == 0) {
	    		        String[] extArray = filepath.split("\\.");
	    		        final String ext = extArray[extArray.length - 1];
	    		        if (ext.length() > 0) {
	                    extension = ext;
	    		        }
	    		    }
	                
	                // Only mp4 files are opened straight away; any other extension goes through a
	                // confirmation dialog first.
	                if (extension.contentEquals("mp4")) {
		                String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		                Uri uri = Uri.fromFile(new File(mExtras.getString("filepath")));
		                Intent intent = new Intent(Intent.ACTION_VIEW);
		                intent.setDataAndType(uri, mimeType);
		                // If no installed app can handle the view intent, startActivity throws and
		                // the no-player alert is shown instead.
		                try {
	                    	if (extension.contentEquals("mp4")) {
								parent.startActivity(intent);
	                    	} else {
	                    		parent.startActivity(Intent.createChooser(intent, "Which player should I use?"));
	                    	}
		                } catch (Exception e) {
		                	buildNoVideoAlert();
		                	e.printStackTrace();
		                }           		                	
	                } else {
	                	createConfirmWatchDialog();
	                }
					break;
				}
				// Sends the rendered video through the system share chooser; nothing happens if
				// the file no longer exists.
				case PUBLISH: {
					File videoFile = new File(mExtras.getString("filepath"));
	                File thumbFile = null;
	                if (mExtras.containsKey("thumb")) {
	                    thumbFile = new File(mExtras.getString("thumb"));
	                }
					
					try {
						if (videoFile.exists()) {
							MimeTypeMap.getFileExtensionFromUrl(videoFile.getCanonicalPath());
							String mimeType = "video/*";
							
							Uri fileUri = Uri.fromFile(videoFile);
							
							ContentValues content = new ContentValues();
							content.put(MediaStore.Video.Media.TITLE, "My awesome time lapse video !");
				            content.put(MediaStore.Video.Media.TITLE, "My awesome time lapse video !");
				            content.put(MediaStore.Video.Media.DESCRIPTION, "I just created this #timelapse video with #lapseit, check it out.");
				            content.put(MediaStore.Video.Media.DATE_ADDED,System.currentTimeMillis() / 1000);
				            content.put(MediaStore.Video.Media.MIME_TYPE, mimeType);
				            content.put(MediaStore.Video.Media.DATA, fileUri.toString());
				            content.put(MediaStore.Video.Media.SIZE, videoFile.length());
				            
				            // A media-store content URI is preferred as the stream; when it comes
				            // back null, the plain file URI is attached instead.
				            Uri vidContentUri = GeneralUtils.getVideoContentUri(parent, videoFile);
							
							Intent share = new Intent();
							share.setAction(Intent.ACTION_SEND);
							share.setType(mimeType);
							if (vidContentUri != null) {
								share.putExtra(Intent.EXTRA_STREAM, vidContentUri);
							} else {
								share.putExtra(Intent.EXTRA_STREAM, fileUri);
							}
				            share.putExtra(Intent.EXTRA_TITLE, "My awesome time lapse video !");
				            share.putExtra(Intent.EXTRA_SUBJECT, "I just created this video with Lapse It, check it out.");
				            share.putExtra(Intent.EXTRA_TEXT, "I just created this video with Lapse It, check it out.");
				            share.putExtra(MediaStore.Video.Media.DATA, fileUri.toString());
				            share.putExtra(MediaStore.Video.Media.SIZE, videoFile.length());
				            // The thumb extra always holds a string: the canonical thumbnail path
				            // when that file exists, otherwise an empty string.
				            if (thumbFile != null && thumbFile.exists()) {
				            	share.putExtra("thumb", thumbFile.getCanonicalPath());
				            } else {
				            	share.putExtra("thumb", "");
				            }
				            
							parent.startActivity(Intent.createChooser(share, "Sharing video"));
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				}
				// Hands the video to the app's own UploadView; the type is "video/" plus the
				// extension, e.g. "video/mp4" for out.mp4.
				case SHARE: {
					File fileGallery = new File(mExtras.getString("filepath"));
					
					try {
						if (fileGallery.exists()) {
							String extension = MimeTypeMap.getFileExtensionFromUrl(fileGallery.getCanonicalPath());
							
					        Intent i = new Intent(parent, UploadView.class);
					        i.setAction(Intent.ACTION_SEND);
					        i.setType("video/" + extension);
					        i.putExtra(MediaStore.Video.Media.SIZE, fileGallery.length());
					        i.putExtra(MediaStore.Video.Media.DATA, fileGallery.getCanonicalPath());
					        // Passed as stored; it is null when the entry has no "thumb" key.
					        i.putExtra("thumb", mExtras.getString("thumb"));
					        parent.startActivity(i);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					break;
				}
				// Asks for confirmation before deleting; the actual removal happens only in the
				// positive branch of the handler below.
				case DELETERENDERED: {
					DialogInterface.OnClickListener dialogResponseHandler = new DialogInterface.OnClickListener() {
				        public void onClick(DialogInterface dialog, int which) {

				            switch (which){
				            case DialogInterface.BUTTON_POSITIVE:
				                // The project id is held as a string in the Bundle and must parse
				                // as an int.
				                int projectId = Integer.parseInt(mExtras.getString("_id"));
				                String renderedPath = mExtras.getString("filepath");
				                
		            			Uri deleteUri = ContentUris.withAppendedId(ProjectsContentProvider.CONTENT_URI, projectId);
		            			String[] projection = {
		            				"renderedinfo"
		            			};
		            			Cursor cur = parent.getContentResolver().query(deleteUri, 
		            			    projection, null, null, null);
		            			Log.d("trace", "ddd is " + cur.getCount());
		            			// Reads the project's renderedinfo JSON array, the list of
		            			// rendered videos for that project, from its row.
		            			cur.moveToFirst();
		            			if (cur.getCount() > 0) {
			            			String renderedInfo = cur.getString(cur.getColumnIndex("renderedinfo"));
									
									try {
										JSONArray oldArray = new JSONArray(renderedInfo);
										JSONArray newArray = new JSONArray();
										
										// Keep every rendered entry except the selected one, whose file is removed
										for (int i = 0; i < oldArray.length(); i++) {
											if (!oldArray.getJSONObject(i).getString("filepath").contentEquals(renderedPath)) {
												newArray.put(oldArray.getJSONObject(i));
											} else {
												File removeFile = new File(oldArray.getJSONObject(i).getString("filepath"));
												if (removeFile.exists()) {
													removeFile.delete();
												}
											}
										}

										// The rebuilt array is written back to the row; if the
										// JSON fails to parse, the row is left unchanged and only
										// a stack trace is logged.
										ContentValues content = new ContentValues();
										content.put("renderedinfo", newArray.toString());
										
			            			    parent.getContentResolver().update(deleteUri, content, null, null);
									} catch (JSONException e) {
										e.printStackTrace();
									}
		            			}
		            			// Closed in all cases once the row has been read, including when
		            			// no row matched.
		            			cur.close();
				                break;
				            case DialogInterface.BUTTON_NEGATIVE:
        						break;
        					default: break;
				            }
				            // Every button closes the dialog, whichever branch ran.
				            dialog.dismiss();
				        }
				    };

				    TextView newtitle = GeneralUtils.getTitleViewForDialog(parent, 
				    	"<b>" + parent.getResources().getString(R.string.dialog_deleterenderedtitle) + "</b>",
				    	true);
				    AlertDialog dialog = new AlertDialog.Builder(parent)
				    	.setCustomTitle(newtitle)
				        .setMessage(R.string.dialog_deleterenderedmessage)
				        .setPositiveButton("Delete", dialogResponseHandler)
				        .setNegativeButton("Cancel", dialogResponseHandler)
				        .show();
				    
					// Views inside the dialog exist only after show(), so centering the message
					// and styling the buttons must follow it.
					TextView messageText = (TextView)dialog.findViewById(android.R.id.message);
				    if(messageText != null) {
				    	messageText.setGravity(Gravity.CENTER);
				    }
				    
			        // The destructive Delete button is made bold and tinted red, while Cancel is
			        // tinted a muted dark shade, so the two stand apart.
			        Button newButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
			        if (newButton != null) {
			        	newButton.setTypeface(null, Typeface.BOLD);
			        	newButton.setTextColor(0xCCFF0000);
			        }
			        newButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
			        if (newButton != null) {
			        	newButton.setTextColor(0x88000000);
			        }
				    
					break;
				}
				case CANCEL: {
					// Nothing to do
					break;
				}
				default:
					break;
				}
			}
		}
	};
	
    /**
     * Rebuilds the item list for the given entry and then shows the popup at the anchor; isGroup
     * picks project actions or rendered-video actions.
     */
    public void showAsQuickAction(View anchor, Bundle extras, boolean isGroup) {
    	mExtras = extras;
    	
    	// Empties the list so items from the previously shown entry don't pile up with the new
    	// ones.
    	mActionList.removeAll(mActionList);
    	
    	if (isGroup) { 
    		this.groupPosition = mExtras.getInt(ListTreeAdapter.GROUP_POSITION);
    		this.groupExpanded = parent.getExpandableListView().isGroupExpanded(groupPosition);

    		// RAW detection runs only on Lollipop and newer and checks only the first two names in
    		// the directory listing for ".dng", e.g. ["img_0001.dng", "x.jpg"] marks the project
    		// as RAW.
    		boolean isRawProject = false;
    		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
    			final String dirString = mExtras.getString("directory");
    			File dirFile = new File(dirString);
		          
		        if (dirFile != null && dirFile.exists() && dirFile.isDirectory()) {
	                String[] listFilenames = dirFile.list();
	                if (listFilenames.length == 1) {
	                	if (listFilenames[0].contains(".dng"))
	                		isRawProject = true;
	                } else if (listFilenames.length > 1) {
	                	if (listFilenames[0].contains(".dng")
	                			|| listFilenames[1].contains(".dng")) {
	                		isRawProject = true;
	                	}
	                }
	            }
    		}
    		
    		// A RAW project offers the RAW export action in place of the details screen.
    		if (isRawProject) {
    			mActionList.add(new QuickActionItem(c.getResources().getDrawable(R.drawable.gallery_details),
    					parent.getResources().getString(R.string.quick_export_raw), actionClickHandler, ACTION.RAW));
    		} else {
    			mActionList.add(new QuickActionItem(c.getResources().getDrawable(R.drawable.gallery_details), 
    					parent.getResources().getString(R.string.quick_details), actionClickHandler, ACTION.DETAILS));
    		}
    		
    		// A renderedinfo value of two characters or fewer, such as "[]", counts as having no
    		// renders and gets an item with no listener or tag.
    		String renderedColumn = mExtras.getString("renderedinfo");
    		if (renderedColumn.length() <= 2) {
    			mActionList.add(new QuickActionItem(c.getResources().getDrawable(R.drawable.gallery_expand), 
    					parent.getResources().getString(R.string.quick_notrendered), null, null));
	    	} else {
		    	if (groupExpanded) {
					mActionList.add(new QuickActionItem(c.getResources().getDrawable(R.drawable.gallery_expand), 
		    				parent.getResources().getString(R.string.quick_hiderendered), actionClickHandler, ACTION.RENDERED));
		    	} else {
		    		mActionList.add(new QuickActionItem(c.getResources().getDrawable(R.drawable.gallery_expand), 
		    				parent.getResources().getString(R.string.quick_showrendered), actionClickHandler, ACTION.RENDERED));
		    	}
	    	}
	    	// Zip, delete and dismiss are offered on every group, whether or not it has renders.
	    	mActionList.add(new QuickActionItem(c.getResources().getDrawable(R.drawable.gallery_zip), 
    				parent.getResources().getString(R.string.quick_zipsend), actionClickHandler, ACTION.ZIP));
	    	mActionList.add(new QuickActionItem(c.getResources().getDrawable(R.drawable.gallery_trash), 
    				parent.getResources().getString(R.string.quick_deleteproject), actionClickHandler, ACTION.DELETEPROJECT));
    		mActionList.add(new QuickActionItem(c.getResources().getDrawable(R.drawable.gallery_dismiss), 
    				parent.getResources().getString(R.string.quick_dismissdialog), actionClickHandler, ACTION.CANCEL));
    	} else {
    		mActionList.add(new QuickActionItem(c.getResources().getDrawable(R.drawable.gallery_watch), 
    				parent.getResources().getString(R.string.quick_watch), actionClickHandler, ACTION.WATCH));
    		mActionList.add(new QuickActionItem(c.getResources().getDrawable(R.drawable.list_lapseit_normal), 
    				parent.getResources().getString(R.string.quick_lapseitgallery), actionClickHandler, ACTION.SHARE));
    		mActionList.add(new QuickActionItem(c.getResources().getDrawable(R.drawable.gallery_share), 
    				parent.getResources().getString(R.string.quick_shareonline), actionClickHandler, ACTION.PUBLISH));
    		mActionList.add(new QuickActionItem(c.getResources().getDrawable(R.drawable.gallery_trash), 
    				parent.getResources().getString(R.string.quick_deleterendered), actionClickHandler, ACTION.DELETERENDERED));
    		mActionList.add(new QuickActionItem(c.getResources().getDrawable(R.drawable.gallery_dismiss), 
    				parent.getResources().getString(R.string.quick_dismissdialog), actionClickHandler, ACTION.CANCEL));
    	}
    	
    	// The superclass displays the popup only after the full list has been built.
    	this.showAsQuickAction(anchor);
    }
    
    
    /**
     * Static so it can be used with any Activity; the directory path is placed in the HTML message
     * in bold.
     */
    public static void createRawAlert(Activity activity, String rawDir) {
		TextView newtitle = GeneralUtils.getTitleViewForDialog(activity, "Export RAW Project", true);
		
		AlertDialog alert = new AlertDialog.Builder(activity)
		    .setCustomTitle(newtitle)
		    .setMessage(Html.fromHtml("To export a <b>RAW project</b> we recommend you to <b>connect your device to a computer</b> via USB and copy the images files.<br/><br/>You can find the DNG images at <b>" + rawDir + "</b>"))
		    .setPositiveButton(R.string.dialog_understand, null)
		    .create();
		alert.show();
		
		TextView messageText = (TextView)alert.findViewById(android.R.id.message);
		if(messageText != null) {
			messageText.setGravity(Gravity.CENTER);
		}
    }
    

	/**
	 * Left empty, so content orientation is never changed here.
	 */
	protected void invertContentView(boolean invert) {}
    
    /**
     * On confirmation, deletes the project's row through the content resolver with the where
     * clause "_id=" plus the id parsed from the Bundle.
     */
    private void createConfirmDeleteDialog() {
        DialogInterface.OnClickListener dialogResponseHandler = new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which){
	            switch (which){
	            case DialogInterface.BUTTON_POSITIVE:
	                Toast.makeText(c, "Deleting project ...", Toast.LENGTH_SHORT).show();
	                ContentResolver cResolver = c.getContentResolver();
	                
	                long deleteId = Long.parseLong(mExtras.getString("_id"));
	                cResolver.delete(ProjectsContentProvider.CONTENT_URI, "_id=" + deleteId, null);
	                break;
	            case DialogInterface.BUTTON_NEGATIVE:
	                break;
	            default: break;
	            }
	            dialog.dismiss();
	        }
	    };
	    
	    TextView newtitle = GeneralUtils.getTitleViewForDialog(parent, 
	    	"<b>" + parent.getResources().getString(R.string.dialog_deleteprojecttitle) + "</b>",
	    	true);
	    AlertDialog.Builder db = new AlertDialog.Builder(parent)
	    	.setCustomTitle(newtitle)
	        .setMessage(Html.fromHtml(parent.getString(R.string.dialog_deleteprojectmessage)))
	        .setIcon(android.R.drawable.ic_dialog_alert)
	        .setPositiveButton("Delete", dialogResponseHandler)
	        .setNegativeButton("Cancel", dialogResponseHandler);
	    
	    // show() both builds and displays the dialog; the message and buttons can be styled only
	    // after that.
	    AlertDialog dialog = db.show();
	    TextView messageText = (TextView)dialog.findViewById(android.R.id.message);
	    if(messageText != null) {
	    	messageText.setGravity(Gravity.CENTER);
	    }
	    
        Button newButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        if (newButton != null) {
        	newButton.setTypeface(null, Typeface.BOLD);
        	newButton.setTextColor(0xCCFF0000);
        }
        newButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        if (newButton != null) {
        	newButton.setTextColor(0x88000000);
        }
    }
    
    
    /**
     * Reached for non-mp4 files; "Try anyway" repeats the extension logic of WATCH and lets the
     * system pick a player from the MIME type.
     */
    private void createConfirmWatchDialog() {
        DialogInterface.OnClickListener dialogResponseHandler = new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which){

	            switch (which){
	            case DialogInterface.BUTTON_POSITIVE:
	                String filepath = mExtras.getString("filepath");
	                String extension = MimeTypeMap.getFileExtensionFromUrl(filepath);
	                if (filepath.indexOf(" ") >= 0 || extension.length() == 0) {
	    		        String[] extArray = filepath.split("\\.");
	    		        final String ext = extArray[extArray.length - 1];
	    		        if (ext.length() > 0) {
		                    extension = ext;
	    		        }
	    		    }
	                
		            Uri uri = Uri.fromFile(new File(filepath));
		            Intent intent = new Intent(Intent.ACTION_VIEW);
	                // getMimeTypeFromExtension returns null for an extension it does not know,
	                // leaving the intent with no type.
	                String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		            intent.setDataAndType(uri, mimeType);
		            try {
		                parent.startActivity(intent);
		            } catch (Exception e) {
                		buildNoVideoAlert();
		            	e.printStackTrace();
		            }
	                break;
	            // Cancel falls to the default branch and only closes the dialog.
	            default: break;
	            }
	            dialog.dismiss();
	        }
	    };
	    
		AlertDialog.Builder builder = new AlertDialog.Builder(parent);
		builder.setTitle("Non-native extension");
        builder.setMessage("Most Android devices only support mp4 files, so this video may be unplayable");
        builder.setPositiveButton("Try anyway", dialogResponseHandler);
		builder.setNegativeButton("Cancel", dialogResponseHandler);
		builder.show();
    }
    
    /**
     * Build the dialog to show the alert when there's
     * no suitable video player for that file.
     */ 
    private final void buildNoVideoAlert() {
	  // Shown when no player could open the video; its single button just closes it.
	  AlertDialog.Builder builder = new AlertDialog.Builder(parent);
	  builder.setTitle("No suitable video player");
	  builder.setMessage("There's no suitable player to see this kind of file, please install an app like RockPlayer and try again");
	  builder.setNeutralButton("Ok", new android.content.DialogInterface.OnClickListener() {
	   public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	   }
	  });

	  // show() throws BadTokenException when the activity's window is no longer valid, and
	  // catching it keeps that from crashing the app.
	  try{
		  builder.show();
	  } catch (WindowManager.BadTokenException e) {
		  e.printStackTrace();
	  } catch (Exception e) {
		  e.printStackTrace();
	  }
    }

}
