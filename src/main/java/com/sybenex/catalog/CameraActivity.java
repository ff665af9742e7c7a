/*
 * Full-screen camera capture screen: the SurfaceHolder callbacks open the camera, run its preview
 * and release it, while an overlay layout supplies take, save and cancel buttons. A shot delivers
 * JPEG bytes to tempdata, and takePicture decodes, shrinks and rotates them into the picture
 * bitmap, shows it as a thumbnail and restarts the preview. Save writes the bitmap to temp.jpg in
 * MainActivity's temporary folder and finishes with a result code; cancel and Back recycle the
 * bitmap and finish with RESULT_OK. showHideComponents keeps the thumbnail and send icon in step
 * with whether picture is set.
 */
package com.sybenex.catalog;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.ShutterCallback;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cat.lib.errors.ErrorEx;
import cat.lib.files.FileUtils;

import com.sybenex.catalog.utils.AppUtils;

public class CameraActivity extends Activity implements SurfaceHolder.Callback {
private SurfaceView mySurfaceView;
private SurfaceHolder mySurfaceHolder;
private Camera myCamera;
private boolean myPreviewRunning = false;
private LayoutInflater myInflater = null;
private ImageView imTakedPicture = null;
private LinearLayout pictureSurface = null;
private ImageView btnSavePicture = null;
private ImageView btnCancelPicture = null;
private ImageView btnTakePicture = null;
/**
 * JPEG bytes from the last capture, kept only until takePicture decodes them and clears the field.
 */
private byte[] tempdata;
/**
 * Last captured, resized and rotated bitmap, null until a shot is taken. Back, cancel and save
 * each recycle it before finishing.
 */
private Bitmap picture = null;
/**
 * Display size in pixels, read once in onCreate and used to size the thumbnail to a third of the
 * screen.
 */
private int screenHeight = 0;
private int screenWidth = 0;	

	//------------------------------------------------------------------------------------------------------------
	public void onCreate(Bundle savedInstanceState) {
	//------------------------------------------------------------------------------------------------------------
        super.onCreate(savedInstanceState);

        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        // requestWindowFeature must run before setContentView or the framework throws. Dropping
        // the title bar lets the preview fill the screen.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_camera);

        mySurfaceView = (SurfaceView)findViewById(R.id.surface);
        mySurfaceHolder = mySurfaceView.getHolder();
        mySurfaceHolder.addCallback(this);
        // Push buffers let the camera draw straight into the surface, which older Android versions
        // require for a preview.
        mySurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        myInflater = LayoutInflater.from(this);

        View overView = myInflater.inflate(R.layout.camera_top, null);
        // The camera_top layout is added on top of the surface view, so its buttons and thumbnail
        // lie over the live preview. The findViewById calls below reach views in this overlay.
        addContentView(overView, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
        pictureSurface = (LinearLayout)findViewById(R.id.pictureSurface);
        imTakedPicture = (ImageView)findViewById(R.id.imTakedPicture);
        btnSavePicture = (ImageView)findViewById(R.id.btnSavePicture);
        btnCancelPicture = (ImageView)findViewById(R.id.btnCancelPicture);
        btnTakePicture = (ImageView)findViewById(R.id.btnTakePicture);
        
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;
        
        
        
        btnSavePicture.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            	done();
                }
        });

        btnCancelPicture.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {	
                exit();
                }
        });
        
        btnTakePicture.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
    			ShutterCallback myShutterCallback = new ShutterCallback() {
    			    public void onShutter() {
    			    }
    			};

    			PictureCallback myPictureCallback = new PictureCallback() {
    			    public void onPictureTaken(byte[] data, Camera camera) {
    			    }
    			};

    			// Only this JPEG callback acts; the shutter and raw callbacks are empty. A null
    			// data array is ignored, leaving any earlier picture in place.
    			PictureCallback myJpeg = new PictureCallback() {
    			    public void onPictureTaken(byte[] data, Camera camera) {
    			    	if (data!=null) {
    			    		tempdata = data;
    			    		takePicture();
    			    	}
    			    }
    			};

    			myCamera.takePicture(myShutterCallback, myPictureCallback, myJpeg);
                }
        });


        // No picture exists yet, so the screen starts with the thumbnail hidden and the send icon
        // disabled.
        showHideComponents();

        
	}

	//------------------------------------------------------------------------------------------------------------
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	//------------------------------------------------------------------------------------------------------------
	    try 
	    	{    
	    		// The preview is stopped before the display surface and orientation are changed,
	    		// then restarted; myPreviewRunning records which state the camera is in. Any
	    		// exception here is swallowed and leaves the preview stopped.
	    		if(myPreviewRunning)
        			{
        				myCamera.stopPreview();
        				myPreviewRunning = false;
        			}
	    		android.hardware.Camera.Parameters parameters = myCamera.getParameters();
	    		parameters.setPreviewSize(width, height);
	    		myCamera.setDisplayOrientation(getScreenRotation());
	    		myCamera.setPreviewDisplay(holder);
	    		myCamera.startPreview();
	    		myPreviewRunning = true;
	    	}
	    catch(Exception exception) {}
    }

	//------------------------------------------------------------------------------------------------------------
	public void surfaceCreated(SurfaceHolder holder) {
	//------------------------------------------------------------------------------------------------------------
		myCamera = Camera.open();
	}

	//------------------------------------------------------------------------------------------------------------
	public void surfaceDestroyed(SurfaceHolder holder) {
	//------------------------------------------------------------------------------------------------------------
		myCamera.stopPreview();
		myPreviewRunning = false;
		// Releasing the camera frees it for other apps. surfaceCreated opens it again when the
		// surface comes back.
		myCamera.release();
		myCamera = null;
	}



	//------------------------------------------------------------------------------------------------------------
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	//------------------------------------------------------------------------------------------------------------
		boolean response = true;
		
		// Back is consumed (the method returns true) and ends the screen like cancel, without
		// saving. Other keys get the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (picture!=null) {
				picture.recycle();
				}
	        setResult(RESULT_OK);
			finish();
		    }
		else
			response = super.onKeyDown(keyCode, event);		
		
	    return response;
	    }
	
	
	//-----------------------------------------------------------------------------------------------------
	private int getScreenRotation() {
	//-----------------------------------------------------------------------------------------------------
		int response = 0;
        CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(0, info);

        int rotation = getWindowManager().getDefaultDisplay().getRotation();
        int degrees = rotation * 90;

        // Rotation constants 0 to 3 become 0 to 270 degrees and are subtracted from the mounting
        // angle of camera 0; adding 360 keeps the value positive before the modulo. Example: a
        // sensor at 90 with the display at ROTATION_0 gives 90, and with the display at
        // ROTATION_90 gives (90-90+360)%360 = 0.
        response = (info.orientation - degrees + 360) % 360;
		
		return (response);
		}

	//-----------------------------------------------------------------------------------------------------
	private void showHideComponents() {
	//-----------------------------------------------------------------------------------------------------
		if (picture==null) {
			pictureSurface.setVisibility(View.GONE);
			btnSavePicture.setImageResource(R.drawable.icona_send_disabled_off);
			}
		else {
			pictureSurface.setVisibility(View.VISIBLE);
			btnSavePicture.setImageResource(R.drawable.icona_send_on);
			}
		}

	
	//------------------------------------------------------------------------------------------------------------
	private void takePicture() {
	//------------------------------------------------------------------------------------------------------------
		if (picture!=null)
			picture.recycle();

		picture = BitmapFactory.decodeByteArray(tempdata, 0, tempdata.length);
		picture = AppUtils.resizeImage(picture, 600, false);
		// The bitmap is turned by the same angle used for the preview, so it stands the same way
		// as what was shown on screen.
		picture = AppUtils.rotateBitmap(picture, getScreenRotation());
		
		int width = picture.getWidth();
		int height = picture.getHeight();
		
		// The longer side gets a third of the screen and the other side is scaled to keep the
		// aspect ratio, with integer division truncating. Example: a 600x450 picture on a
		// 720-pixel-wide screen gives width 240 and height 450*240/600 = 180.
		if (width>height) {
			width = screenWidth / 3;
			height = height*width/picture.getWidth();
			}
		else {
			height = screenHeight / 3;
			width = width*height/picture.getHeight();
			}

		showHideComponents();
		LayoutParams layoutParams = new LinearLayout.LayoutParams(width, height); 
		imTakedPicture.setLayoutParams(layoutParams);
		imTakedPicture.setImageBitmap(picture);

		tempdata = null;
		// The camera stops its preview after taking a picture, so the preview is restarted here to
		// allow another shot.
		myCamera.startPreview();
		}

	//------------------------------------------------------------------------------------------------------------
	private void exit() {
	//------------------------------------------------------------------------------------------------------------
		if (picture!=null)
			picture.recycle();
        setResult(RESULT_OK);
		finish();
		}

	//------------------------------------------------------------------------------------------------------------
	private void done() {
	//------------------------------------------------------------------------------------------------------------
		int resultCode = RESULT_OK;
		ErrorEx error = new ErrorEx();
		
		if (picture!=null) {
			// The file name is fixed, so each save overwrites the previous temp.jpg.
			String targetFilename = FileUtils.concatFolder(MainActivity.TEMP_FOLDER, "temp.jpg");
			AppUtils.saveImage(targetFilename, picture, MainActivity.IMAGE_QUALITY, error);
			picture.recycle();
			}
		else {
			error.addError("NULL_EXCEPTION", "No se ha tomado ninguna imágen");
			}
			
		// sense errors es retorna 0
		if (error.getError() == null)
	        resultCode = RESULT_CANCELED;
	        
		// The caller therefore gets RESULT_CANCELED (0) when the ErrorEx holds no error after
		// saving. It gets RESULT_OK (-1) when no picture was taken or saving recorded an error.
		setResult(resultCode);
		finish();
		}
	
	//------------------------------------------------------------------------------------------------------------
	}
