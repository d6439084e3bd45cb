/*
 * Runs a full-screen camera screen that opens the selected camera on a background thread, shows
 * its preview, and saves each shot as a JPEG in the directory given by the launching intent's data
 * URI. Camera opens go through a single-thread executor: each one releases the previous camera,
 * opens and configures the new one, then posts the UI setup and blocks until the UI thread signals
 * it is done. A shot runs onShoot, then autofocus when the focus mode is auto, then an optional
 * countdown, then takePicture, whose JPEG callback writes the file and restarts the preview. The
 * camera, zoom levels, timer and shooting flag are shared by the UI, executor and Timer threads,
 * and most access to them holds the activity's monitor. Settings menus read the camera's
 * comma-separated value lists and write the chosen value back, then refresh the info overlay.
 */
package com.brivenor.image.make;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.ShutterCallback;
import android.hardware.Camera.Size;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivenor.ActivityUtil;
import com.brivenor.FileUtil;
import com.brivenor.GenericListViewMenu;
import com.brivenor.R;
import com.brivenor.UiUtil;
import com.brivenor.image.make.Preview.OnStartPreviewEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class MakePhotoActivity extends Activity {
	
	private static final String TAG = MakePhotoActivity.class.getSimpleName();
	
	private RelativeLayout rootRelativeLayout;
	
	private Preview previewSurfaceView;
	/**
	 * One worker thread, so camera opens run strictly one after another in submit order and never
	 * overlap.
	 */
	private ExecutorService singleThreadExecutorService = Executors.newSingleThreadExecutor();
	/**
	 * Holds the future of the latest submitted open, so a newer selection can cancel it if it has
	 * not started yet.
	 */
	private ConcurrentLinkedQueue<Future<Void>> openCameraQueue = new ConcurrentLinkedQueue<Future<Void>>();
	/**
	 * Set and released only while the activity's monitor is held; null while paused or between
	 * opens.
	 */
	private Camera camera;
	
	private GenericListViewMenu genericListViewMenu;

	private ImageView focusMarker;
	/**
	 * Restored on the marker before every autofocus starts.
	 */
	private Drawable focusMarkerDefault;
	
	/**
	 * Only a successful focus leads to a shot. With the timer on, the shot is delayed by a
	 * countdown on a Timer thread, so takePicture is then called off the UI thread. A failed focus
	 * hides the marker and leaves the camera ready for the next press.
	 */
	private AutoFocusCallback autoFocusCallback = new AutoFocusCallback() {
		
		@Override
		public void onAutoFocus(boolean success, final Camera camera) {
			if(success) {
				if(timer > 0) {
					playSound(clickShutterSound);
					shootTimeoutTimer = new Timer();
					shootTimeoutTimer.schedule(new TimerTask() {
						// Starts one above the timer because the first run at delay 0 decrements
						// at once: with timer 10 the panel shows 10s immediately, then 9s each
						// second after, and the picture is taken when it reaches 0, ten seconds
						// later.
						private int time = timer + 1;
						@Override
						public void run() {
							time --;
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									timerPanelValue.setText(time + getString(R.string.short_second));
								}
							});
							// Plays the warning sound three seconds before the shot.
							if(time == 3) {
								playSound(preShutterSound);
							}
							if(time == 0) {
								// Stops further ticks; the field itself is cleared later by
								// shutterCallback.
								shootTimeoutTimer.cancel();
								camera.takePicture(shutterCallback, null, pictureCallback);
							}
						}
					}, 0, 1000);
				} else {
					camera.takePicture(shutterCallback, null, pictureCallback);
				}
				// The shooting flag stays false here; it becomes true again through the preview
				// start listener set in onCreate, or through a cancel in onShoot.
				focusMarker.setVisibility(View.INVISIBLE);	
			} else {
				focusMarker.setVisibility(View.INVISIBLE);
				currentCameraAvailableForShooting = true;
			}
		}
	};
	/**
	 * True only while a preview runs and no shot is in progress; onShoot ignores presses while it
	 * is false.
	 */
	private boolean currentCameraAvailableForShooting = false;
	
	/**
	 * Resets the panel to the full countdown and clears the timer reference, so the next press
	 * starts a new shot instead of being read as a cancel.
	 */
	private ShutterCallback shutterCallback = new ShutterCallback() {	
		@Override
		public void onShutter() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					timerPanelValue.setText(timer + getString(R.string.short_second));
				}
			});			
			shootTimeoutTimer = null;
		}
	};
	
	/**
	 * Receives the JPEG bytes, the third takePicture argument, since the raw callback is passed as
	 * null. The preview is restarted because the camera stops it after a picture.
	 */
	private PictureCallback pictureCallback = new PictureCallback() {
		public void onPictureTaken(byte[] data, Camera camera) {
			processPicture(data);
			previewSurfaceView.startPreview();
		};
	};
 
	private File currentDirectory;
	/**
	 * Non-null means a countdown is scheduled or has just fired; onShoot treats a press in that
	 * state as a cancel.
	 */
	private Timer shootTimeoutTimer = null;
	
	private ImageButton zoomInCameraButton;
	private ImageButton zoomOutCameraButton;
	private ImageButton selectTimerButton;
	private ImageButton selectFlashModeButton;
	
	/**
	 * Keys are camera values after escapeValue has turned dashes into spaces, such as "cloudy
	 * daylight".
	 */
	private Map<String, String> translations = new TreeMap<String, String>();
	/**
	 * Countdown length in seconds: 0 for off, 10 for on, toggled by onSelectTimer.
	 */
	private int timer = 0;
 
	int currentZoomLevel = 0;
	/**
	 * Stays 0 until a camera with zoom opens, so the zoom controls cannot move above level 0.
	 */
	int maxZoomLevel = 0;
	private boolean showInfo = false; 
	private View info;
	private View timerPanel;
	private TextView timerPanelValue;
	/**
	 * The most recently requested camera; an open that finishes after a newer request compares
	 * against this and skips its UI setup.
	 */
	private int lastSelectedCameraId;
	/**
	 * Read by the background open so that a camera is not opened after the activity has paused.
	 */
	private boolean resumed = false;
	
	private SoundPool mSoundPool;
    private AudioManager mAudioManager;
    private int clickShutterSound;
    private int preShutterSound;
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN , WindowManager.LayoutParams.FLAG_FULLSCREEN);  
    	setContentView(R.layout.make_photo);
    	rootRelativeLayout = (RelativeLayout) findViewById(R.id.rootRelativeLayout);
    	
    	previewSurfaceView = (Preview)findViewById(R.id.previewSurfaceView);
    	// Ties the shooting flag to the preview: presses count only while a preview is running.
    	previewSurfaceView.setOnStartPreviewEvent(new OnStartPreviewEvent() {
			@Override
			public void onStartPreview() {
				currentCameraAvailableForShooting = true;
			}
			
			@Override
			public void onStopPreview() {
				currentCameraAvailableForShooting = false;
			}
		});
    	
		focusMarker = (ImageView) rootRelativeLayout.findViewById(R.id.cameraFocusMarker);
		focusMarkerDefault = getResources().getDrawable(R.drawable.camera_focus_marker);
		focusMarker.setVisibility(View.INVISIBLE);
    	
    	View shootButton = rootRelativeLayout.findViewById(R.id.shootButton);
    	shootButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onShoot(v);
			}
		});
    	
    	zoomInCameraButton = (ImageButton)findViewById(R.id.zoomInCameraButton);
    	zoomOutCameraButton = (ImageButton)findViewById(R.id.zoomOutCameraButton);
    	selectTimerButton = (ImageButton)findViewById(R.id.selectTimerButton);
    	selectFlashModeButton = (ImageButton)findViewById(R.id.selectFlashModeButton);
    	
    	ImageButton selectCameraButton = (ImageButton)findViewById(R.id.selectCameraButton);
    	
    	// Camera selection needs the multi-camera API, which is absent below API 9.
    	if(Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
    		selectCameraButton.setVisibility(View.GONE); //multiple cameras supported since Android 2.3 
    	}
    	
    	timerPanel = findViewById(R.id.timerPanel);
    	timerPanelValue = (TextView)findViewById(R.id.timerPanelValue);
    	lastSelectedCameraId = 0;
    	
    	final DisplayMetrics metrics = getResources().getDisplayMetrics();
		previewSurfaceView.setOnTouchListener(new CameraLongPressZoomListener(this) {
			// Zoom level when the gesture began; each move sets an absolute level from this base
			// instead of adding to the current one.
			private int zoomStartFrom;
			
			@Override
			protected void onStartZoom() {
				zoomStartFrom = currentZoomLevel;
			}
			
			@Override
			protected void onZoom(double diffY) {
				synchronized (MakePhotoActivity.this) {
					// Converts the pixel offset to dp, and each 15 dp is one zoom step. At density
					// 2, diffY 95 gives delta 47 and 3 steps; diffY -40 gives delta -20 and,
					// because integer division truncates toward zero, -1 step.
					int delta = (int) Math.floor(diffY / metrics.density);
					int zoomSteps = delta / 15;
					int newZoomValue = zoomStartFrom + zoomSteps;
					// A level outside 0..maxZoomLevel is ignored rather than clamped, so dragging
					// past the end keeps the last valid level.
					if(newZoomValue != currentZoomLevel && newZoomValue >= 0 && newZoomValue <= maxZoomLevel) {
						currentZoomLevel = newZoomValue;
						changeZoom(newZoomValue);
					}
				}
			}
		});
    	
    	// A single stream, so only one of the two cues plays at a time.
    	mSoundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        clickShutterSound = mSoundPool.load(this, R.raw.start_shutter_timer, 1);
        preShutterSound = mSoundPool.load(this, R.raw.pre_shutter_sound_f2, 1);
    	
    	translations.put("auto", getString(R.string.auto));
    	translations.put("night", getString(R.string.night));
    	translations.put("daylight", getString(R.string.daylight));
    	translations.put("cloudy daylight", getString(R.string.cloudy_daylight));
    	translations.put("fluorescent", getString(R.string.fluorescent));
    	translations.put("incandescent", getString(R.string.incandescent));
    	translations.put("tungsten", getString(R.string.tungsten));
    	translations.put("infinity", getString(R.string.infinity));
    	translations.put("on", getString(R.string.on));
    	translations.put("off", getString(R.string.off));
    	translations.put("torch", getString(R.string.torch));
	}
    
    private void playSound(int soundId) {
        float curVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        mSoundPool.play(soundId, curVolume, curVolume, 1, 0, 1.0f);
    }
    
    protected void onStart() {
    	super.onStart();
    	
    	Intent intent = getIntent();
    	Uri uri = intent.getData(); 
    	// The launching intent must carry a data URI; its path is the save directory that
    	// processPicture uses.
    	currentDirectory = new File(uri.getPath());
    };
    
	protected void onResume() {
		super.onResume();
		resumed = true;
		// The open happens asynchronously on the executor; shooting stays disabled until the new
		// preview starts.
		openCameraByCameraId(lastSelectedCameraId);
	}
	
	/**
	 * The countdown is stopped and the camera released so other apps can use it; an open still
	 * running finishes first, and one not yet started opens nothing. onResume reopens the last
	 * selected camera.
	 */
	protected synchronized void onPause() {
		super.onPause();
		resumed = false;
		if(shootTimeoutTimer != null) {
			shootTimeoutTimer.cancel();
		}
		if(camera != null) {
			// The preview is detached before release so that it stops using the camera first.
			previewSurfaceView.removeCamera();
			camera.release();
			camera = null;
		}
	};
	
	@Override
	protected void onDestroy() {
		// Accepts no new opens; an open already running still completes.
		singleThreadExecutorService.shutdown();
		mSoundPool.release();
		super.onDestroy();
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Returning true for the handled keys stops the system from also acting on them, for
		// example by changing the volume.
		boolean result = true;
		int action = event.getAction();
		int keyCode = event.getKeyCode();
		switch (keyCode) {
			case KeyEvent.KEYCODE_CAMERA:
				if(action == KeyEvent.ACTION_DOWN) {
					onShoot(null);
				}
				break;
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				if(action == KeyEvent.ACTION_DOWN) {
					onZoomOut(null);
				}
				break;
			case KeyEvent.KEYCODE_VOLUME_UP:
				// Zoom in fires on key release, while zoom out fires on key press.
				if(action == KeyEvent.ACTION_UP) {
					onZoomIn(null);
				}
				break;
			case KeyEvent.KEYCODE_MENU:
				if(action == KeyEvent.ACTION_DOWN) {
					showAdditionalSettings();
				}
				break;
			default:
				result = super.dispatchKeyEvent(event);
				break;
		}
		return result;
	};

	private synchronized void showAdditionalSettings() {
		// A menu key press while the menu is showing closes it instead of opening a second one.
		if(genericListViewMenu != null && genericListViewMenu.isShowing()) {
			genericListViewMenu.dismiss();
		} else {
			genericListViewMenu = new GenericListViewMenu(this, previewSurfaceView) {
				@Override
				protected void createItems(LinkedList<MoreActionsItem> menuItems) {
					menuItems.add(new MoreActionsItem(getString(R.string.exposure_menu_item),
							R.drawable.collections_collection) {
						@Override
						public void onClick(View view) {
							onSelectExpComp(view);
						}
					});
					
					// With no camera open, parameters stay null and featureSupported rejects every
					// optional item, so only exposure, file size and the default-camera item
					// appear.
					Parameters parameters = camera != null ? camera.getParameters() : null;
					if(featureSupported(parameters, "iso-values")) {
						menuItems.add(new MoreActionsItem(getString(R.string.iso_menu_item),
							R.drawable.collections_collection) {
							@Override
							public void onClick(View view) {
								onSelectISO(view);
							}
						});
					}
					
					menuItems.add(new MoreActionsItem(getString(R.string.file_size_menu_item),
							R.drawable.collections_collection) {
						@Override
						public void onClick(View view) {
							onSelectFileSize(view);
						}
					});
					if(featureSupported(parameters, "scene-mode-values")) {
						menuItems.add(new MoreActionsItem(getString(R.string.scene_mode_menu_item),
								R.drawable.collections_collection) {
							@Override
							public void onClick(View view) {
								onSelectSceneMode(view);
							}
						});
					}
					if(featureSupported(parameters, "whitebalance-values")) {
						menuItems.add(new MoreActionsItem(getString(R.string.white_balance_menu_item),
								R.drawable.collections_collection) {
							@Override
							public void onClick(View view) {
								onSelectWhiteBalance(view);
							}
						});
					}
					if(featureSupported(parameters, "focus-mode-values")) {
						menuItems.add(new MoreActionsItem(getString(R.string.focus_modes_menu_item),
								R.drawable.collections_collection) {
							@Override
							public void onClick(View view) {
								onSelectFocusMode(view);
							}
						});
					}
					menuItems.add(new MoreActionsItem(getString(R.string.switch_to_default_camera_menu_item),
							R.drawable.navigation_cancel) {
						@Override
						public void onClick(View view) {
							// Hands control back to the caller with a result code asking for the
							// default camera app, then closes this screen.
							MakePhotoActivity.this.setResult(ActivityUtil.DEFAULT_CAMERA_ACTIVITY_CODE);
							MakePhotoActivity.this.finish();
							
						}
					});
				}
			};
			genericListViewMenu.showInCenter();
		}
	}
	
	/**
	 * Reads the raw flattened list; a missing, empty or blank list, or no parameters (no camera
	 * open), counts as unsupported.
	 */
	private static boolean featureSupported(Parameters parameters, String parameterKey) {
		String valuesAsString = parameters != null ? parameters.get(parameterKey) : null;
		return valuesAsString != null && valuesAsString.trim().length() > 0;
	}

	public void onSelectCamera(View v) {
		// Lists one item per camera with its facing, and the accept icon marks the current
		// selection. This is reached only on API 9 and above, since the button is hidden below
		// that.
		GenericListViewMenu listOfCameras = new GenericListViewMenu(this, previewSurfaceView) {
			@TargetApi(Build.VERSION_CODES.GINGERBREAD)
			@Override
			protected void createItems(LinkedList<MoreActionsItem> menuItems) {
				int numberOfCameras = Camera.getNumberOfCameras();
				Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
				for(int i = 0; i < numberOfCameras; i++) {
					Camera.getCameraInfo(i, cameraInfo);
					final int index = i;					
					menuItems.add(new MoreActionsItem(getString(R.string.camera) + " " + i + 
							" (" + (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK 
									? getString(R.string.camera_back) 
									: getString(R.string.camera_front)) + ")", (lastSelectedCameraId == i ? R.drawable.navigation_accept : R.drawable.blank_item)) {
						@Override
						public void onClick(View view) {
							openCameraByCameraId(index);
						}
					});
				}
			};
		};
		listOfCameras.show();
	}
	
	/**
	 * Below API 9, Camera.open() opens the first back-facing camera and the id is ignored.
	 */
	private static Camera openCamera(int cameraId) {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD ? Camera.open() : MakePhoto_Api9.openCamera(cameraId);
	}
	
	/**
	 * Runs on the executor thread and performs one complete camera switch: stop the countdown,
	 * release the old camera, open and configure the new one, then wait for the UI setup.
	 */
	private class OpenCameraCallable implements Callable<Void> {
		private int cameraId;

		public OpenCameraCallable(int cameraId) {
			this.cameraId = cameraId;
		}

		public Void call() {
			try {
				// The callable's own monitor is held from before the UI runnable is posted until
				// wait() releases it. The runnable's notify needs that monitor, so it cannot fire
				// before the wait begins and be lost.
				synchronized (this) {
					synchronized (MakePhotoActivity.this) {
						Log.d(TAG, "Stopping shoot timeout timer if started, thread for: " + cameraId);
				    	if(shootTimeoutTimer != null) {
				    		shootTimeoutTimer.cancel();
				    		shootTimeoutTimer = null;
				    	}
				    	Log.d(TAG, "Stopping current camera, remove from surface view, thread for: " + cameraId);
						if(camera != null) {
							previewSurfaceView.removeCamera();
							camera.release();
							camera = null;
						}
						// Paused before this open ran: the next onResume opens the camera.
						if(!resumed) {
							return null;
						}
						Log.d(TAG, "Open camera: " + cameraId);
						// Throws if the camera cannot be opened; the outer catch then shows the
						// message in an alert.
						camera = openCamera(cameraId);
						camera.setZoomChangeListener(new Camera.OnZoomChangeListener() {
							@Override
							public void onZoomChange(int zoomValue, boolean stopped, Camera camera) {
								updateCameraZoom(zoomValue);
							}
						});
						Log.d(TAG, "Configure camera: " + cameraId);
						final Parameters parameters = camera.getParameters();
						parameters.setJpegQuality(100);
						camera.setParameters(parameters);
						// A newly opened camera with zoom always starts at level 0, with its own
						// maximum.
						if(parameters.isZoomSupported() || parameters.isSmoothZoomSupported()) {
							currentZoomLevel = 0;
							maxZoomLevel = parameters.getMaxZoom();
						}
						// UI views may be touched only on the UI thread. The executor thread waits
						// below until this runnable finishes, so the next queued open cannot
						// release this camera while its UI is still being set up.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								try {
									synchronized (MakePhotoActivity.this) {
										Log.d(TAG, "Setup camera in UI thread " + cameraId);
										// A newer camera selection may have been made while this
										// one opened, or a pause released it; only the latest
										// selection, still open, configures the UI and starts the
										// preview.
										if(lastSelectedCameraId == cameraId && camera != null) {
											timerPanelValue.setText(timer + getString(R.string.short_second));
											if(!parameters.isZoomSupported() && !parameters.isSmoothZoomSupported()) {
												zoomInCameraButton.setVisibility(View.INVISIBLE);
												zoomOutCameraButton.setVisibility(View.INVISIBLE);
											} else {
												zoomInCameraButton.setVisibility(View.VISIBLE);
												zoomOutCameraButton.setVisibility(View.VISIBLE);
												updateZoomButtonsAlpha();
											}
											if(info != null) {
												info.setVisibility(View.GONE);
											}
											// The overlay is dropped so that onSelectInfo rebuilds
											// it for the new camera.
											info = null;
											showInfo = false;
											selectFlashModeButton.setVisibility(parameters.getSupportedFlashModes() != null ? View.VISIBLE : View.INVISIBLE);
											// The preview takes the camera and the already applied
											// parameters and starts; that start makes shooting
											// available again.
											previewSurfaceView.setCameraAndRun(camera, parameters);
											if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
												MakePhoto_Api9.updateCameraInfo(MakePhotoActivity.this, info, lastSelectedCameraId);
											}
											updateCameraParameters(parameters);
										}
									}
								} catch (Throwable e) {
									Log.e(TAG, "Open Camera error", e);
								} finally {
									Log.d(TAG, "Notify background thread " + cameraId);
									// Notifying in finally wakes the executor thread even if the
									// setup throws, so later opens are not blocked forever.
									synchronized (OpenCameraCallable.this) {
										OpenCameraCallable.this.notify();	
									}
								}
							}
						});
					}
					// Runs after the activity's monitor is released, so the UI runnable can take
					// that monitor while this thread waits.
					try {
						Log.d(TAG, "Locking background thread " + cameraId);
						wait();
					} catch (InterruptedException e) {
						Log.e(TAG, e.getMessage(), e);
					}
				}
			} catch (final Throwable e) {
				Log.e(TAG, "Open camera thread " + cameraId, e);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						UiUtil.okAlertDialog(MakePhotoActivity.this, e.getMessage());
					}
				});
			}
			return null;
		}
	}	
	
	/**
	 * Records the choice and disables shooting, then cancels any queued open that has not started.
	 * cancel(false) leaves a running open alone; that open finishes, but its UI step is skipped
	 * because the selection changed. The next open releases whatever it opened.
	 */
	private synchronized void openCameraByCameraId(int cameraId) {
		lastSelectedCameraId = cameraId;
		currentCameraAvailableForShooting = false;
		for(Future<Void> future : openCameraQueue) {
			if(future.cancel(false)) {
				Log.d(TAG, "Future cancelled " + cameraId);
			} else {
				Log.d(TAG, "Future NOT cancelled " + cameraId);
			}
		}
		// After clear and add, the queue holds only the newest open.
		openCameraQueue.clear();
		openCameraQueue.add(singleThreadExecutorService.submit(new OpenCameraCallable(cameraId)));
	}
	
	public void onCancel(View v) {
		finish();
	}
	
	public synchronized void onShoot(View v) {
		// A press during the countdown cancels it, restores the full count and makes the camera
		// ready again.
		if(shootTimeoutTimer != null) {
			shootTimeoutTimer.cancel();
			shootTimeoutTimer = null;
			timerPanelValue.setText(timer + getString(R.string.short_second));
			currentCameraAvailableForShooting = true;
		} else {
			Log.d(TAG, "camera is null: " + (camera == null) + "  currentCameraAvailableForShooting: " + currentCameraAvailableForShooting);
			if(camera != null && currentCameraAvailableForShooting) {
				// Cleared before focusing, so repeated presses during focus or capture are
				// ignored.
				currentCameraAvailableForShooting = false;
				Parameters parameters = camera.getParameters();
				// Only the auto focus mode runs an autofocus with the marker; in any other mode
				// the focus is treated as successful and the shot path starts at once.
				if(Parameters.FOCUS_MODE_AUTO.equals(parameters.getFocusMode())) {
					focusMarker.setImageDrawable(focusMarkerDefault);
					focusMarker.setVisibility(View.VISIBLE);
					camera.autoFocus(autoFocusCallback);
				} else {
					autoFocusCallback.onAutoFocus(true, camera);
				}
			}
		}
	}
	
	/**
	 * Looks up the escaped value in translations, and otherwise capitalises its first letter.
	 * "cloudy-daylight" maps to the translated "cloudy daylight", an unlisted "hdr" becomes "Hdr",
	 * and an empty string stays empty.
	 */
	private String prepareValueItemTitle(String value) {
		value = escapeValue(value);
		String title = translations.get(value);
		if(title == null) {
			title = value.length() != 0 ? value.substring(0, 1).toUpperCase() + value.substring(1) : value;
		}
		return title;
	}
	
	private String escapeValue(String value) {
		// Null becomes the localized "not supported" text; otherwise dashes become spaces, so
		// "continuous-picture" becomes "continuous picture".
		return value == null ? getString(R.string.not_supported) : value.replace("-", " ");
	}
	
	public synchronized void onSelectTimer(View view) {
		// Toggles between off (0) and a 10-second countdown, and shows the panel only when the
		// countdown is on.
		if(timer == 0) {
			timer = 10;
			selectTimerButton.setImageResource(R.drawable.camera_select_timer_on);
			timerPanel.setVisibility(View.VISIBLE);
			timerPanelValue.setText(timer + getString(R.string.short_second));
		} else {
			timer = 0;
			selectTimerButton.setImageResource(R.drawable.camera_select_timer_off);
			timerPanel.setVisibility(View.GONE);
		}
	}
	
	public synchronized void onSelectFileSize(View view) {
		if(camera != null) {
			Parameters parameters = camera.getParameters();
			// The size list and the current size are captured when the menu opens, and the current
			// size gets the accept icon.
			final List<Size> sizes = parameters.getSupportedPictureSizes();
			final Size currentSize = parameters.getPictureSize();
			GenericListViewMenu fileSizeMenu = new GenericListViewMenu(this, previewSurfaceView) {
				@Override
				protected void createItems(LinkedList<MoreActionsItem> menuItems) {
					for(final Size size : sizes) {
						menuItems.add(new MoreActionsItem("" + size.width + "x" + size.height, size.equals(currentSize) ?
								R.drawable.navigation_accept : R.drawable.blank_item) {
							@Override
							public void onClick(View view) {
								synchronized (MakePhotoActivity.this) {
									if(camera != null) {
										// Parameters are read again on click, so other settings
										// changed after the menu opened are not overwritten with
										// stale values.
										Parameters parameters = camera.getParameters();
										parameters.setPictureSize(size.width, size.height);
										camera.setParameters(parameters);
										updateCameraParameters(parameters);
									}
								}
							}
						});
					}
				};
			};
			fileSizeMenu.show();
		}
	}
	
	protected synchronized void onSelectSceneMode(View view) {
		if(camera != null) {
			Parameters parameters = camera.getParameters();
			// A raw comma-separated list that split turns into items; "auto,night" becomes "auto"
			// and "night".
			String supportedSceneModesValue = parameters.get("scene-mode-values");
			if(supportedSceneModesValue != null && supportedSceneModesValue.trim().length() > 0) {
				final String[] valuesArray = supportedSceneModesValue.split(",");
				final String currentSceneMode = parameters.getSceneMode();
				GenericListViewMenu sceneModeMenu = new GenericListViewMenu(this, previewSurfaceView) {
					@Override
					protected void createItems(LinkedList<MoreActionsItem> menuItems) {
						for(final String value : valuesArray) {
							menuItems.add(new MoreActionsItem(prepareValueItemTitle(value), value.equals(currentSceneMode) ?
									R.drawable.navigation_accept : R.drawable.blank_item) {
								@Override
								public void onClick(View view) {
									synchronized (MakePhotoActivity.this) {
										if(camera != null) {
											// Read fresh on click so that only the scene mode
											// changes; the same pattern is used by each settings
											// menu.
											Parameters parameters = camera.getParameters();
											parameters.setSceneMode(value);
											camera.setParameters(parameters);
											updateCameraParameters(parameters);
										}
									}
								}
							});
						}
					};
				};
				sceneModeMenu.show();
			}
		}
	}
	
	protected synchronized void onSelectWhiteBalance(View view) {
		if(camera != null) {
			Parameters parameters = camera.getParameters();
			String supportedValuesString = parameters.get("whitebalance-values");
			if(supportedValuesString != null && supportedValuesString.trim().length() > 0) {
				final String[] valuesArray = supportedValuesString.split(",");
				final String currentValue = parameters.getWhiteBalance();
				GenericListViewMenu whiteBalanceMenu = new GenericListViewMenu(this, previewSurfaceView) {
					@Override
					protected void createItems(LinkedList<MoreActionsItem> menuItems) {
						for(final String value : valuesArray) {
							menuItems.add(new MoreActionsItem(prepareValueItemTitle(value), value.equals(currentValue) ?
									R.drawable.navigation_accept : R.drawable.blank_item) {
								@Override
								public void onClick(View view) {
									synchronized (MakePhotoActivity.this) {
										if(camera != null) {
											Parameters parameters = camera.getParameters();
											parameters.setWhiteBalance(value);
											camera.setParameters(parameters);
											updateCameraParameters(parameters);
										}
									}
								}
							});
						}
					};
				};
				whiteBalanceMenu.show();
			}
		}
	}
	
	protected synchronized void onSelectFocusMode(View view) {
		if(camera != null) {
			Parameters parameters = camera.getParameters();
			String allValues = parameters.get("focus-mode-values");
			if(allValues != null && allValues.trim().length() > 0) {
				final String[] valuesArray = allValues.split(",");
				final String currentValue = parameters.getFocusMode();
				GenericListViewMenu focusModeMenu = new GenericListViewMenu(this, previewSurfaceView) {
					@Override
					protected void createItems(LinkedList<MoreActionsItem> menuItems) {
						for(final String value : valuesArray) {
							menuItems.add(new MoreActionsItem(prepareValueItemTitle(value), value.equals(currentValue) ?
									R.drawable.navigation_accept : R.drawable.blank_item) {
								@Override
								public void onClick(View view) {
									synchronized (MakePhotoActivity.this) {
										if(camera != null) {
											Parameters parameters = camera.getParameters();
											parameters.setFocusMode(value);
											camera.setParameters(parameters);
											updateCameraParameters(parameters);
										}
									}
								}
							});
						}
					};
				};
				focusModeMenu.show();
			}
		}
	}
	
	public synchronized void onZoomIn(View v) {
		// Steps by one within 0..maxZoomLevel; at either end the press does nothing.
		if(camera != null && currentZoomLevel < maxZoomLevel) {
			currentZoomLevel ++;
			changeZoom(currentZoomLevel); 					
		}
	} 
	
	public synchronized void onZoomOut(View v) {
		if(camera != null && currentZoomLevel > 0) {
			currentZoomLevel --;
			changeZoom(currentZoomLevel);
		}
	}

	/**
	 * Callers must ensure the camera is non-null, because it is dereferenced directly. Smooth zoom
	 * is preferred and runs asynchronously; the listener set when the camera opened reports its
	 * intermediate levels to the overlay.
	 */
	public void changeZoom(int zoomValue) {
		Parameters parameters = camera.getParameters();
		if(parameters.isSmoothZoomSupported()) {
			camera.startSmoothZoom(zoomValue);
			updateZoomButtonsAlpha();
		} else if(parameters.isZoomSupported()) {
			parameters.setZoom(zoomValue);
			camera.setParameters(parameters);
			updateZoomButtonsAlpha();
		}
		// Shows the target level at once, even while a smooth zoom is still moving.
		updateCameraZoom(zoomValue);
	}

	private void updateZoomButtonsAlpha() {
		// 70 dims a button at its limit and 255 shows it fully; at level 0 of 10, zoom in is full
		// and zoom out is dimmed.
		zoomInCameraButton.setAlpha(currentZoomLevel >= maxZoomLevel  ? 70 : 255);
		zoomOutCameraButton.setAlpha(currentZoomLevel > 0 ? 255 : 70);
	}
	
	public synchronized void onSelectISO(View view) {
		if(camera != null) {
			final Parameters parameters = camera.getParameters();
			if(featureSupported(parameters, "iso-values")) {
				GenericListViewMenu isoMenu = new GenericListViewMenu(this, previewSurfaceView) {
					@Override
					protected void createItems(LinkedList<MoreActionsItem> menuItems) {
						// Not blank here, because the menu is built only after featureSupported
						// accepted the same captured parameters.
						String isoValue = parameters.get("iso-values");
						final String[] supportedISO = isoValue.split(",");
						final String iso = parameters.get("iso");
						for(final String supportedItem : supportedISO) {
							menuItems.add(new MoreActionsItem(prepareValueItemTitle(supportedItem), supportedItem.equals(iso) ?
									R.drawable.navigation_accept : R.drawable.blank_item) {
								@Override
								public void onClick(View view) {
									synchronized (MakePhotoActivity.this) {
										if(camera != null) {
											Parameters parameters = camera.getParameters();
											// ISO is set through the generic key, since the typed
											// Parameters API used here has no ISO setter.
											parameters.set("iso", supportedItem);
											camera.setParameters(parameters);
											updateCameraParameters(parameters);
										}
									}
								}
							});
						}
					};
				};
				isoMenu.show();
			}
		}
	}
	
	public synchronized void onSelectFlashMode(View view) {
		if(camera != null) {
			GenericListViewMenu flashModeMenu = new GenericListViewMenu(this, previewSurfaceView) {
				@Override
				protected void createItems(LinkedList<MoreActionsItem> menuItems) {
					Parameters parameters = camera.getParameters();
					// The flash button is visible only when this list is non-null, as set during
					// the camera's UI setup.
					final List<String> supportedFlashModes = parameters.getSupportedFlashModes();
					final String currentFlashMode = parameters.getFlashMode();
					for(final String value : supportedFlashModes) {
						menuItems.add(new MoreActionsItem(prepareValueItemTitle(value), value.equals(currentFlashMode) ?
								R.drawable.navigation_accept : R.drawable.blank_item) {
							@Override
							public void onClick(View view) {
								synchronized (MakePhotoActivity.this) {
									if(camera != null) {
										Parameters parameters = camera.getParameters();
										parameters.setFlashMode(value);
										camera.setParameters(parameters);
										updateCameraParameters(parameters);
									}
								}
							}
						});
					}
				};
			};
			flashModeMenu.show();
		}
	}
	
	public synchronized void onSelectExpComp(View view) {
		if(camera != null) {
			GenericListViewMenu expCompMenu = new GenericListViewMenu(this, previewSurfaceView) {
				@Override
				protected void createItems(LinkedList<MoreActionsItem> menuItems) {
					Parameters parameters = camera.getParameters();
					// The list runs from highest to lowest; a range of -2..2 shows +2, +1, 0, -1,
					// -2, with no sign on 0.
					int minExpComp = parameters.getMinExposureCompensation(); 
					int maxExpComp = parameters.getMaxExposureCompensation(); 
					int currentExpComp = parameters.getExposureCompensation();
					for(int i = maxExpComp; i >= minExpComp; i--) {
						final int exposureCompensation = i;
						menuItems.add(new MoreActionsItem("" + (i > 0 ? "+" : "") + i,
								i == currentExpComp ? R.drawable.navigation_accept : R.drawable.blank_item) {
							@Override
							public void onClick(View view) {
								synchronized (MakePhotoActivity.this) {
									if(camera != null) {
										Parameters parameters = camera.getParameters();
										parameters.setExposureCompensation(exposureCompensation);
										camera.setParameters(parameters);
										updateCameraParameters(parameters);
									}
								}
							}
						});
					}
				};
			};
			expCompMenu.show();
		}
	}
	
	public synchronized void onSelectInfo(View view) {
		if(camera != null) {
			// The overlay is inflated once for each open camera and then only added or removed;
			// opening a camera resets it to null.
			showInfo = !showInfo;
			if(showInfo) {
				if(info == null) {
					info = getLayoutInflater().inflate(R.layout.make_photo_info, null);
					// Padding values are raw pixels, not dp.
					info.setPadding(140, 20, 140, 20);
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
						MakePhoto_Api9.updateCameraInfo(this, info, lastSelectedCameraId);
					}
					updateCameraParameters(camera.getParameters());
				}
				rootRelativeLayout.addView(info);
			} else {
				rootRelativeLayout.removeView(info);
			}
		}
	}
	
	
	private void updateTextView(View parentView, int id, String value) {
		TextView textView = (TextView) parentView.findViewById(id);
		textView.setText(value);
	}
	
	private void updateCameraParameters(Parameters parameters) {
		// Does nothing until the overlay has been built. Once built, it keeps being updated even
		// while removed from the layout.
		if(info != null) {
			updateTextView(info, R.id.textViewZoom, String.valueOf(parameters.getZoom()));
			updateTextView(info, R.id.textViewExposure, String.valueOf(parameters.getExposureCompensation()));
			updateTextView(info, R.id.textViewFlash, escapeValue(parameters.getFlashMode()));
			Size size = parameters.getPictureSize();
			// The size string has no dashes, so escapeValue leaves it unchanged.
			updateTextView(info, R.id.textViewFileSize, escapeValue(size.width + "x" + size.height));
			updateTextView(info, R.id.textViewSceneMode, escapeValue(parameters.getSceneMode()));
			updateTextView(info, R.id.textViewWhiteBalance, escapeValue(parameters.getWhiteBalance()));
			updateTextView(info, R.id.textViewFocusMode, escapeValue(parameters.getFocusMode()));
		}
	}
	
	private void updateCameraZoom(int zoomValue) {
		if(info != null) {
			// Smooth-zoom progress and manual zoom write here, overriding the plain number that
			// updateCameraParameters writes.
			updateTextView(info, R.id.textViewZoom, String.valueOf(zoomValue) + "x");
		}
	}
	

	
    /**
     * The name is "CM" plus a 14-digit timestamp to the second; a later picture within the same
     * second gets "_1", "_2", ... after the timestamp, so none overwrites another.
     */
    public static File createImageFile(File currentDirectory) {
    	SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
        String stamp =  formatter.format(new Date());
        File file = new File(currentDirectory, "CM" + stamp + ".jpg");
        for(int i = 1; file.exists(); i++) {
            file = new File(currentDirectory, "CM" + stamp + "_" + i + ".jpg");
        }
        return file;
    }
 
	/**
	 * Called from the JPEG callback. Any failure while creating or writing the file shows an alert
	 * rather than propagating.
	 */
	public void processPicture(byte[] data) {
		FileOutputStream fileOutputStream = null;
		try {
			File file = createImageFile(currentDirectory);
			file.createNewFile();
			fileOutputStream = new FileOutputStream(file);
			fileOutputStream.write(data);
			Log.d(TAG, "onPictureTaken - wrote bytes: " + data.length + " " + file.getAbsolutePath());
			// Nulled right after close so that the finally block closes the stream only when the
			// write failed part way.
			fileOutputStream.close();
			fileOutputStream = null;
			// Runs only after the file is fully written and closed, so the media scan sees the
			// complete image.
			FileUtil.scanMediaFile(this, file);
			Log.d(TAG, "onPictureTaken - jpeg");
		} catch (Exception e) {
			UiUtil.okAlertDialog(this, getString(R.string.cant_write_into_file));
		} finally {
			if(fileOutputStream != null) {
				try {
					fileOutputStream.close();
				} catch (IOException e) {
					Log.d(TAG, "Save image to file", e);
				}
			}
		}
	}
}
