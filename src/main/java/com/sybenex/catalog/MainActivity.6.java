package com.sybenex.catalog;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cat.lib.errors.ErrorEx;
import cat.lib.files.FileUtils;
import cat.lib.timers.Timezable;
import cat.lib.utils.NumberToString;
import cat.lib.utils.StringUtils;
import com.sybenex.catalog.classes.Missatge;
import com.sybenex.catalog.classes.Params;
import com.sybenex.catalog.classes.Relat;
import com.sybenex.catalog.classes.Usuari;
import com.sybenex.catalog.interfaces.OnTouchInterface;
import com.sybenex.catalog.utils.AppUtils;
import com.qcervol.mypubli.jdk.PubliInterface;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MainActivity extends Activity implements AppActivity,PubliInterface,Timezable,OnTouchInterface {
	public void changePage(int page) {
		this.page=page;
		int pageRef=-1;
		if (page==1) pageRef=R.layout.page_logo;
		else if (page==12) pageRef=R.layout.page_login;
		else if (page==11) pageRef=R.layout.page_error;
		else if (page==2) pageRef=R.layout.page_main_menu;
		else if (page==3) pageRef=R.layout.page_main_autors;
		else if (page==4) pageRef=R.layout.page_relats;
		else if (page==7) pageRef=R.layout.page_relat;
		else if (page==8) pageRef=R.layout.page_usuari;
		else if (page==13) pageRef=R.layout.page_guest;
		else if (page==9) pageRef=R.layout.page_perfil;
		else if (page==15) pageRef=R.layout.page_register;
		else if (page==10) pageRef=R.layout.page_about_us;
		else if (page==5) pageRef=R.layout.page_usuaris;
		else if (page==14) pageRef=R.layout.page_permisions_error;
		else if (page==16) pageRef=R.layout.page_search;
		else if (page==17) pageRef=R.layout.page_comentaris;
		else if (page==18) pageRef=R.layout.page_missatges_in;
		else if (page==19) pageRef=R.layout.page_missatges_out;
		else if (page==20) pageRef=R.layout.page_missatge;
		else if (page==21) pageRef=R.layout.page_send_missatge;
		else if (page==22) pageRef=R.layout.page_edit_relat;
		else if (page==23) pageRef=R.layout.page_denunciar_relat;
		else if (page==24) pageRef=R.layout.page_biblioteca;
		
		surface.removeAllViews();
		// A page number with no layout, such as 6, leaves the surface empty.
		if (pageRef!=-1) {
			LayoutInflater.from(activity.getApplicationContext()).inflate(pageRef,surface,true);
		}
	}
	
	private LinearLayout surface;	 //Superficie de la página activa.
	
	private MainActivity activity;
	private SharedPreferences settings;
	
	public String context;
	public String[][] SERVERS;
		
	private Bitmap backgroundBitmap=null; //Imagen de fondo de pantalla.
	private int serverIndex;
	
	private int page;
	private boolean googlePlayVoted=false;
	private Usuari usuari;
	private Params parameters;
	
	private Relat currentRelat;			//Relat seleccionat
	
	private int screenHeight;
	private int screenWidth;
	
	//Configuración de visualización
	private int relatTextSize;
	private int relatTexture;
	private boolean relatShowTools;	//No en settings

	private void saveUsuari() {
    	SharedPreferences.Editor editor=settings.edit();
    	// Logging out clears only the nick and the key. The vibrate and sound flags stay as last
    	// saved.
    	if (usuari!=null) {
    		editor.putString("com.sybenex.catalog.username", usuari.getNick());
    		editor.putString("com.sybenex.catalog.key", usuari.getPassword());
    		editor.putBoolean("com.sybenex.catalog.vibrate", usuari.getVibrate());
    		editor.putBoolean("com.sybenex.catalog.playSounds", usuari.getPlaySound());
    	}
    	else {
    		editor.putString("com.sybenex.catalog.username", null);
    		editor.putString("com.sybenex.catalog.key", null);
    	}
    	// commit() writes synchronously, so the values are on disk before this returns.
    	editor.commit();
    }
	private void saveTextSize() { SharedPreferences.Editor editor=settings.edit(); editor.putInt("com.sybenex.catalog.textSize", relatTextSize); editor.commit(); }
	private void saveTexture() { SharedPreferences.Editor editor=settings.edit(); editor.putInt("com.sybenex.catalog.relatTexture", relatTexture); editor.commit(); }
	
	private void googlePlayVote() { openUrl("https://play.google.com/store/apps/details?id=com.sybenex.catalog"); googlePlayVoted=true; saveVoted(); }
	private void saveVoted() { SharedPreferences.Editor editor=settings.edit(); editor.putBoolean("com.sybenex.catalog.votat", googlePlayVoted); editor.commit(); }
	
	private void openUrl(String url) {
		if (url!=null) {
			// A URL without a scheme is opened as http.
			if ((!url.startsWith("http://")) && (!url.startsWith("https://"))) url="http://"+url;
			Intent browserIntent=new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url));
			startActivity(browserIntent);
		}
	}
	
	private void openPackage(String packageName) {
		if (packageName!=null) {
			Intent launchIntent=getPackageManager().getLaunchIntentForPackage(packageName);
			// A package without a launch intent is ignored silently.
			if (launchIntent!=null) startActivity(launchIntent);
		}
	}
	
	private void openRelatById(int id,String title) {
		// The title is set before the fetch so page 7 has something to show, and the nick is fixed
		// to "admin".
		currentRelat=new Relat(id); currentRelat.setTitol(title); currentRelat.setNick("admin");
		getRelat(currentRelat);
        relatShowTools=true;
		refresh(7);
	}
	
	private void openComboActivity(int requestCode,String caption,String[] strings) {
		Intent intent=new Intent(activity,ComboActivity.class);
		intent.putExtra("CAPTION", caption); 
		intent.putExtra("STRINGS", strings);
		startActivityForResult(intent,requestCode);		
	}
	
	private void shareToSocialApps() {
		String message=getResources().getString(R.string.share);
		// The #PACKAGE# placeholder is replaced with this app's package name, and the link is then
		// inserted into the share text together with the app name.
		String link=StringUtils.substString("https://play.google.com/store/apps/details?id=com.sybenex.catalog","#PACKAGE#",getPackageName(),(byte) 1,0,true);
		message=StringUtils.substString(message,"#LINK#",link,(byte) 1,0,true);
		message=StringUtils.substString(message,"#APP_NAME#",getResources().getString(R.string.app_name),(byte) 1,0,true);
		AppUtils.shareToSocialApps(this,getResources().getString(R.string.app_name),message);
	}
	
	private void initEditText(final EditText editText,String startValue,final String defaultValue,final boolean password) {
		editText.setText(StringUtils.isEmpty(startValue)?defaultValue:startValue);
		editText.setTextColor(Color.rgb(212,190,161));
		
		editText.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (StringUtils.isEmpty(editText.getText().toString()))  editText.setText("");
				return false;
			}
		 });
		editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
    		@Override
    		public void onFocusChange(View v,boolean hasFocus) {
    			if ((!hasFocus) && (StringUtils.isEmpty(editText.getText().toString()))) {
    				editText.setText(defaultValue); 
    				editText.setTextColor(Color.rgb(212,190,161)); 
    				// A password field shows its placeholder as plain text and switches to the
    				// password variation only once focused.
    				if (password) editText.setInputType(InputType.TYPE_CLASS_TEXT);
    			}
        		else if (!hasFocus) editText.setTextColor(Color.rgb(212,190,161));
        		else if (hasFocus) {
        			// The default value works as a placeholder. On focus it is cleared only when
        			// the field still holds it, so typed text that happens to equal the default is
        			// cleared too.
        			if (editText.getText().toString().equals(defaultValue)) { 
        				editText.setTextColor(Color.rgb(164,62,33));
        				editText.setText(""); 
        				if (password) editText.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD|InputType.TYPE_CLASS_TEXT);
        			}
        			else {
        				editText.setTextColor(Color.rgb(164,62,33)); 
        				if (password) editText.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD|InputType.TYPE_CLASS_TEXT);
        			}
        		}
    		}
    	});
	 }
	private void initEditText(final EditText editText,String startValue,final String defaultValue) { initEditText(editText,startValue,defaultValue,false);	}
	
	/**
	 * Returns null when the value is accepted. With a minimum of 14, 13 gives error_age, 100 gives
	 * error_age2 and 99 passes.
	 */
	private String validaEdat(int any) {
		String res=null;
		if (any<parameters.getMinAge()) res=activity.getResources().getString(R.string.error_age);
		else if (any>=100) res=activity.getResources().getString(R.string.error_age2);
		return res;
	}
	
	public Missatge responseMessage(Missatge msg,boolean nickReceiver) {
		Missatge res=new Missatge(); res.setEnableNickReceiver(nickReceiver);
		if (msg!=null) {
			res.setNickSender(msg.getNickReceiver());
			// When nickReceiver is true, the receiver stays empty for the user to fill in.
			if (!nickReceiver) res.setNickReceiver(msg.getNickSender());
			String subject=msg.getSubject();
			// The prefix is added only once, so replying to a reply keeps a single "Fwd: ".
			if (!subject.startsWith("Fwd:")) subject="Fwd: "+subject;
			res.setSubject(subject);
		}
		return res;
	}
	public Missatge responseMessage(Usuari usuarioTo) {
		Missatge res=new Missatge();
		res.setEnableNickReceiver(false);
		// Without a logged-in user, both nicks are left unset.
		if (usuari!=null) {
			res.setNickSender(usuari.getNick());
			res.setNickReceiver(usuarioTo.getNick());
		}
		return res;
	}
	public Missatge responseMessage() {
		Missatge res=new Missatge();
		res.setEnableNickReceiver(true);
		return res;
	}
	
	public void hideSurface(View surface) { if (surface!=null) surface.setVisibility(View.GONE); }
	public void showSurface(View surface) { if (surface!=null) surface.setVisibility(View.VISIBLE); }
		
	public void hideKeyboard(EditText editText) {
		InputMethodManager imm=(InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(editText.getWindowToken(),0);
	}
	
	public void showKeyboard(EditText editText) {
		InputMethodManager imm=(InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,0);
	}
	
	public Date getDate(int any,int mes,int dia) {
		String data=NumberToString.toString(dia,2)+"-"+NumberToString.toString(mes,2)+"-"+NumberToString.toString(any,4);
		Date res=null;
		try {
			SimpleDateFormat format=new SimpleDateFormat("dd-MM-yyyy");
			res=format.parse(data);
		} catch (Exception ex) { }
		return res;
	}
	
	private String[] getStringByResourceName(String resourceName) {
		String[] res={null,null};
		int id=getResources().getIdentifier(resourceName,"string",getPackageName());
		try { res[0]=getResources().getString(id); } 
		catch (Exception ex) { }
		// A missing resource makes getIdentifier return 0 and getString throw. The caught
		// exception leaves res[0] null, and it then falls back to the resource name itself.
		if (StringUtils.isEmpty(res[0])) res[0]=resourceName; 
		int pPos=StringUtils.charPos(res[0],'|');
		// The text is split at the '|' into a caption and a detail. "Title|Sub" gives
		// {"Title","Sub"}, and text without '|' leaves the second element null.
		if (pPos!=-1) { res[1]=StringUtils.copy(res[0],pPos+1,-1); res[0]=StringUtils.copy(res[0],0,pPos); }
		return res;
	}
	
	public Drawable loadImage(String imageName) {
		Drawable image=null;
		String completFilename=FileUtils.concatFolder("sdcard/Android/data/com.sybenex.catalog/cache/pics/",imageName);
		if (FileUtils.fileExist(completFilename)) image=AppUtils.loadImage(completFilename,new ErrorEx());
		return image;
	}
    
    public void downloadImage(String imageName,final ImageView image,final LinearLayout downloadingIconRelat) { 
    	String url="https://"+SERVERS[serverIndex][0];
    	if (SERVERS[serverIndex][1].length()>0) url+=":"+SERVERS[serverIndex][1];
    	url+="/"+context+"/thumbals/"+imageName;
    	final String surl=url;
    	boolean descarregar=false;
    	
    	// The cache file takes the last segment of the URL, so two names that differ only in
    	// folder share one cache entry.
    	String filename=FileUtils.extractFileName(url);
    	final String completFilename=FileUtils.concatFolder("sdcard/Android/data/com.sybenex.catalog/cache/pics/",filename);
    	if (FileUtils.fileExist(completFilename)) {
    		Drawable drawable=AppUtils.loadImage(completFilename,new ErrorEx());
    		if (drawable!=null) {
	    		image.setImageDrawable(drawable);
				if (downloadingIconRelat!=null) downloadingIconRelat.setVisibility(View.GONE);
				image.setVisibility(View.VISIBLE);
    		}
    	}
    	else descarregar=true;
    	
    	if (descarregar) {
	    	Thread thread=new Thread() { 
				public void run() {
					ErrorEx error=new ErrorEx();
					Drawable drawable=AppUtils.getHttpImage(surl,"image",error);
					if (drawable!=null) {
						final Bitmap bitmap=((BitmapDrawable)drawable).getBitmap();
						// The bitmap is written to the cache before the UI post, so the next call
						// finds the file and does not download it again.
						AppUtils.saveImage(completFilename,bitmap,80,error);
						runOnUiThread(new Runnable() {
							public void run() {
								image.setImageBitmap(bitmap);
								if (downloadingIconRelat!=null) downloadingIconRelat.setVisibility(View.GONE);
								image.setVisibility(View.VISIBLE);
							}
						});
					}
					else {
						// Views may only be touched on the UI thread
						runOnUiThread(new Runnable() {
							public void run() {
								// Any failed download shows the "cover not available" image, so
								// the view never stays hidden.
								image.setImageResource(R.drawable.portada_no_disponible);
								if (downloadingIconRelat!=null) downloadingIconRelat.setVisibility(View.GONE);
								image.setVisibility(View.VISIBLE);
							}
						});
					}
				}
	    	};
	    	thread.start();
    	}
    }
	
	private void loadBackgrooundImage() {
		Bitmap bitmap=BitmapFactory.decodeResource(getResources(),R.drawable.fons);
		backgroundBitmap=cutImage(bitmap,screenWidth,screenHeight);
	}
	
	private void refreshLogo() {
		// The background is rebuilt if it was never made or its bitmap was recycled, since a
		// recycled bitmap cannot be drawn.
		if ((backgroundBitmap==null) || (backgroundBitmap.isRecycled())) loadBackgrooundImage();
				
		ImageView image=(ImageView)findViewById(R.id.imBackground);
		image.setImageBitmap(backgroundBitmap);
		
		final ImageView imLogoRelatos=(ImageView)findViewById(R.id.imLogoRelatos);
		// Grows the logo from nothing to full size around its centre over 1500 ms.
		Animation scaleAnimation=new ScaleAnimation(0.0f,1.0f,0.0f,1.0f,Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
		scaleAnimation.setDuration(1500); 
		scaleAnimation.setAnimationListener(new Animation.AnimationListener() {
		    @Override 	
		    public void onAnimationStart(Animation animation) { }
		    @Override
		    public void onAnimationRepeat(Animation animation) { }	
		    @Override
		    public void onAnimationEnd(Animation animation) { 
		    	// This pause runs on the UI thread, so the logo stays on screen 800 ms after the
		    	// animation before connect() starts.
		    	try { Thread.sleep(800); } 
		    	catch (InterruptedException ie) { }
		    	connect();
		    }		
		  });		
		AnimationSet animSet=new AnimationSet(true);
		// Fill is enabled so the logo keeps its final scale after the animation ends.
		animSet.setFillEnabled(true);
		animSet.addAnimation(scaleAnimation);
		imLogoRelatos.startAnimation(animSet);
	}
		
}
