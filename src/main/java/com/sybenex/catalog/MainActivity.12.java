package com.sybenex.catalog;

import android.app.Activity;
import android.graphics.Bitmap;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import cat.lib.timers.Timezable;
import cat.lib.utils.StringUtils;
import com.sybenex.catalog.adapters.OnTouchLabelAdapter;
import com.sybenex.catalog.classes.Usuari;
import com.sybenex.catalog.interfaces.OnTouchInterface;
import com.qcervol.mypubli.jdk.PubliInterface;

/**
 * Activity that draws the login, guest, profile and register screens. Each refresh method looks
 * its views up again and rebinds every listener, so calling it twice replaces handlers instead of
 * stacking them.
 */
public class MainActivity extends Activity implements AppActivity, PubliInterface, Timezable, OnTouchInterface {

	/**
	 * Only entries 0 and 1 are read, as the colour pair for the touchable labels, so the array
	 * needs at least two entries.
	 */
	private final int[] LINK_COLOURS;
	
   private Usuari 	usuari;
   private Usuari		registerUsuari;
   private Bitmap		backgroundBitmap;   
   private String		errorMessage;   
   private boolean 	busy;
   
	private void refreshLogin() {
		// A recycled bitmap can't be drawn, so it is reloaded before being handed to the
		// ImageView.
		if (backgroundBitmap == null || backgroundBitmap.isRecycled()) {
			loadBackgrooundImage();
		}
		
		ImageView imBackground = (ImageView) findViewById(R.id.imBackground);
		imBackground.setImageBitmap(backgroundBitmap);

		final LinearLayout btnOkProgress = (LinearLayout) findViewById(R.id.btnOkProgress);
		btnOkProgress.setVisibility(LinearLayout.INVISIBLE);

		final EditText eUserId	= (EditText) findViewById(R.id.eUserId);
		final EditText ePassword= (EditText) findViewById(R.id.ePassword);
		
		TextView btn_guest				= (TextView) findViewById(R.id.btn_guest);
		TextView btn_forgot_password	= (TextView) findViewById(R.id.btn_forgot_password);
		TextView btn_register			= (TextView) findViewById(R.id.btn_register);
		
		// The three labels share one colour pair and differ only in the number given to the
		// adapter.
		btn_register.setOnTouchListener			(new OnTouchLabelAdapter(this, 5, LINK_COLOURS[0], LINK_COLOURS[1]));
		btn_forgot_password.setOnTouchListener	(new OnTouchLabelAdapter(this, 6, LINK_COLOURS[0], LINK_COLOURS[1]));
		btn_guest.setOnTouchListener				(new OnTouchLabelAdapter(this, 7, LINK_COLOURS[0], LINK_COLOURS[1]));
		
		final String defaultUsername = getResources().getString(R.string.username);
		final String defaultPassword = getResources().getString(R.string.password);
		
		initEditText(eUserId,  null, defaultUsername);
		initEditText(ePassword,null, defaultPassword, true);

		LinearLayout errorSurface	= (LinearLayout) findViewById(R.id.errorSurface);
		TextView errorMsg				= (TextView) findViewById(R.id.errorMsg);

		// A pending error stays on screen across refreshes until errorMessage is set back to null.
		if (errorMessage != null) {
			errorMsg.setText(errorMessage);
			errorSurface.setVisibility(LinearLayout.VISIBLE);
		} else {
			errorSurface.setVisibility(LinearLayout.GONE);
		}
		
		final Button btnOk = (Button) findViewById(R.id.btnOk);
		btnOk.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				hideKeyboard(eUserId);
				hideKeyboard(ePassword);
				
				// Taps while busy still hide the keyboard but start no second login.
				if (!busy) {
					String username = eUserId.getText().toString();
					String password = ePassword.getText().toString();
					
					// the hint texts count as empty fields
					if (username.equals(defaultUsername)) {
						username = null;
					}
					if (password.equals(defaultPassword)) {
						password = null;
					}
					// Inputs are locked and shown disabled before login runs. Username and
					// password may reach login as null.
					btnOkProgress.setVisibility(LinearLayout.VISIBLE);
					
					btnOk.setEnabled(false);
					eUserId.setEnabled(false);
					ePassword.setEnabled(false);
					
					eUserId.setBackgroundResource(R.drawable.edit_box_disabled);
					ePassword.setBackgroundResource(R.drawable.edit_box_disabled);

					login(username, password, false);
				}
			}			
		 });
		 
	}
	

	private void refreshGuest() 
	{
		if (backgroundBitmap == null || backgroundBitmap.isRecycled()) 
		{
			loadBackgrooundImage();
		}
		ImageView imBackground = (ImageView) findViewById(R.id.imBackground);
		imBackground.setImageBitmap(backgroundBitmap);
		
		TextView guestText = (TextView) findViewById(R.id.guestText);
		
		// With no user the first text is shown, and only then are the OK and Cancel buttons
		// visible.
		if (usuari == null) 
		{
			guestText.setText(Html.fromHtml(getResources().getString(R.string.guest_text1)));
		} 
		else 
		{
			if (usuari.isExpulsat()) 
			{
				guestText.setText(Html.fromHtml(getResources().getString(R.string.guest_text5)));
			} 
			else 
			{
				guestText.setText(Html.fromHtml(getResources().getString(R.string.guest_text4)));
			}
		}
		
		Button btnOk = (Button) findViewById(R.id.btnOk);
		if (usuari == null) 
		{
			btnOk.setVisibility(LinearLayout.VISIBLE);
			btnOk.setOnClickListener(new View.OnClickListener() 
			{			
				@Override
				public void onClick(View v) 
				{
					refresh(12);
				}
			});
		} 
		else 
		{
			btnOk.setVisibility(LinearLayout.GONE);
		}

		
		Button btnCancel = (Button) findViewById(R.id.btnCancel);
		if (usuari == null) 
		{
			btnCancel.setVisibility(LinearLayout.VISIBLE);
			btnCancel.setOnClickListener(new View.OnClickListener() 
			{			
				@Override
				public void onClick(View v) 
				{
					refreshBack();
				}
			});
		} 
		else 
		{
			btnCancel.setVisibility(LinearLayout.GONE);
		}		
	}
	
	
	private void refreshPerfilSexe(Usuari usuari) {
		ImageView imSexe = (ImageView)findViewById(R.id.imSexe);
		// The first matching flag wins. If none is set, imSexe keeps whatever image it had.
		if (usuari.isHome()) {
			imSexe.setImageResource(R.drawable.icona_sexe_home);
		} else if (usuari.isDona()) {
			imSexe.setImageResource(R.drawable.icona_sexe_dona);
		} else if (usuari.isTrans()) {
			imSexe.setImageResource(R.drawable.icona_sexe_trans);
		} else if (usuari.isParella()) {
			imSexe.setImageResource(R.drawable.icona_sexe_parella);
		}
		
		ImageView socHome		= (ImageView)findViewById(R.id.socHome);
		ImageView socDona		= (ImageView)findViewById(R.id.socDona);
		ImageView socParella	= (ImageView)findViewById(R.id.socParella);
		ImageView socTrans		= (ImageView)findViewById(R.id.socTrans);
		
		// Every selector is reset to its disabled icon first, so at most one looks selected.
		socHome.setImageResource	(R.drawable.icona_sex_home_disabled);
		socDona.setImageResource	(R.drawable.icona_sex_dona_disabled);
		socParella.setImageResource(R.drawable.icona_sex_parella_disabled);
		socTrans.setImageResource	(R.drawable.icona_sex_trans_disabled);
		
		if (usuari.isHome()) {
			socHome.setImageResource(R.drawable.icona_sex_home);
		} else if (usuari.isDona()) {
			socDona.setImageResource(R.drawable.icona_sex_dona);
		} else if (usuari.isParella()) {
			socParella.setImageResource(R.drawable.icona_sex_parella);
		} else if (usuari.isTrans()) {
			socTrans.setImageResource(R.drawable.icona_sex_trans);
		}
	}

	
	
	
	
	
	private void refreshPerfilFoto() 
	{
		LinearLayout downloadingFoto	= (LinearLayout) findViewById(R.id.downloadingFoto);
		ImageView foto1						= (ImageView) findViewById(R.id.foto1);
		ImageView foto1_delete				= (ImageView) findViewById(R.id.foto1_delete);
		
		// With an image, the download fills foto1 and uses downloadingFoto as its progress view.
		if (usuari.hasImage())
		{
			downloadImage(usuari.getImage(), foto1, downloadingFoto);
			foto1_delete.setVisibility(ImageView.VISIBLE);
		} 
		else 
		{
			foto1.setImageResource(R.drawable.icona_empty_pic);
			downloadingFoto.setVisibility(LinearLayout.GONE);
			foto1_delete.setVisibility(ImageView.GONE);
		}

		foto1.setOnClickListener(new View.OnClickListener() 
		{			
			@Override
			public void onClick(View v) 
			{
					String[] options = {
							getResources().getString(R.string.sourceCamera),
							getResources().getString(R.string.sourceGallery)
					};
					// request code 1: choice of the picture source
					openComboActivity(1, getResources().getString(R.string.sourceCaption), options);
			}
		});

		foto1_delete.setOnClickListener(new View.OnClickListener() 
		{			
			@Override
			public void onClick(View v) {
				// The local image is cleared before the redraw, so refreshPerfilFoto takes the
				// empty-picture branch.
				usuari.setImage(null);
				clearProfileImage(usuari);
				refreshPerfilFoto();
			}
		});

	}
	
	
	
	private void refreshPerfil()
	{
		// Without a logged-in user nothing on the profile screen is bound.
		if (usuari != null)
		{		
			refreshHead2();
			
			refreshPerfilSexe(usuari);
			
			refreshPerfilFoto();

			LinearLayout errorSurface		= (LinearLayout) findViewById(R.id.errorSurface);
			TextView errorMsg					= (TextView) findViewById(R.id.errorMsg);

			final LinearLayout btnOkProgress		= (LinearLayout) findViewById(R.id.btnOkProgress);
			btnOkProgress.setVisibility(LinearLayout.GONE);

			final ScrollView scrollView	= (ScrollView)findViewById(R.id.scrollView);
			// Posted so the scroll runs after the layout pass instead of before it.
			scrollView.post(new Runnable() 
			{
		     @Override
		     public void run()
		     {
		    	 scrollView.scrollTo(0, 0);
		     }
		   });
			
			if (errorMessage != null) 
			{
				errorSurface.setVisibility(LinearLayout.VISIBLE);
				errorMsg.setText(errorMessage);
			} 
			else 
			{
				errorSurface.setVisibility(LinearLayout.GONE);
			}

			TextView eNickname = (TextView)findViewById(R.id.eNickname);
			TextView eEdat		 = (TextView)findViewById(R.id.eEdat);
			eNickname.setText(usuari.getNick());
			// An age of -1 means none is known, and the age label is hidden.
			if (usuari.getEdat() != -1) 
			{
				eEdat.setText(", " + usuari.getEdat());
			} 
			else 
			{
				eEdat.setVisibility(TextView.GONE);
			}
			
			final EditText eAboutMe = (EditText)findViewById(R.id.eAboutMe);
			final EditText eWebPage	= (EditText)findViewById(R.id.eWebPage);
			
			ImageView btn_webPage	= (ImageView)findViewById(R.id.btn_webPage);
			
			final String defaultAboutMe	= getResources().getString(R.string.perfil_about_me);
			final String defaultWebPage	= getResources().getString(R.string.perfil_web);
			
			initEditText(eAboutMe, usuari.getComentari(), defaultAboutMe);
			initEditText(eWebPage, usuari.getWeb(), defaultWebPage);

			// initEditText gets the raw text. A non-empty comment is then replaced by its
			// HTML-rendered form.
			if (StringUtils.isNotEmpty(usuari.getComentari()))
			{
				eAboutMe.setText(Html.fromHtml(usuari.getComentari()));
			}

			TextView eTipusUsuari = (TextView)findViewById(R.id.eTipusUsuari);
			if (usuari.isVIP()) 
			{
				eTipusUsuari.setText(R.string.perfil_usuari_VIP);
			} 
			else if (usuari.isAdmin()) 
			{
				eTipusUsuari.setText(R.string.perfil_usuari_admin);
			}
			
			final EditText eEmail = (EditText)findViewById(R.id.eEmail);
			eEmail.setEnabled(false);
			eEmail.setText(usuari.getEmail());
			
			ImageView socHome		= (ImageView)findViewById(R.id.socHome);
			ImageView socDona		= (ImageView)findViewById(R.id.socDona);
			ImageView socParella	= (ImageView)findViewById(R.id.socParella);
			ImageView socTrans	= (ImageView)findViewById(R.id.socTrans);
			
			// setSexe codes: home 0, dona 1, trans 2, parella 3. Each tap redraws the selector at
			// once.
			socHome		.setOnClickListener(new View.OnClickListener() {			
				@Override
				public void onClick(View v) {
					usuari.setSexe(0);
					refreshPerfilSexe(usuari);
				}
			});

			socDona		.setOnClickListener(new View.OnClickListener() {			
				@Override
				public void onClick(View v) {
					usuari.setSexe(1);
					refreshPerfilSexe(usuari);
				}
			});

			socParella	.setOnClickListener(new View.OnClickListener() {			
				@Override
				public void onClick(View v) {
					usuari.setSexe(3);
					refreshPerfilSexe(usuari);
				}
			});

			socTrans		.setOnClickListener(new View.OnClickListener() {			
				@Override
				public void onClick(View v) {
					usuari.setSexe(2);
					refreshPerfilSexe(usuari);
				}
			});
			
			
			
			final CheckBox showEmail		= (CheckBox)findViewById(R.id.showEmail);
			showEmail.setChecked(usuari.getShowEmail());

			final CheckBox playSoundCheck	= (CheckBox)findViewById(R.id.playSoundCheck);
			playSoundCheck.setChecked(usuari.getPlaySound());

			final CheckBox vibrateCheck	= (CheckBox)findViewById(R.id.vibrateCheck);
			vibrateCheck.setChecked(usuari.getVibrate());
			
			btn_webPage.setOnClickListener(new View.OnClickListener() {			
				@Override
				public void onClick(View v) {
					String webPage = eWebPage.getText().toString();
					if (StringUtils.isNotEmpty(webPage))
					{ 
						openUrl(webPage);
					}
				}
			});

			final DatePicker datePicker = (DatePicker)findViewById(R.id.datePicker);
			// DatePicker months are zero-based, and the save handler stores getMonth() unchanged,
			// so the stored month round-trips as 0–11.
			if (usuari.getDataNaixement() != null) 
			{
				int any = usuari.getAnyNaixement();
				int mes = usuari.getMesNaixement();
				int dia = usuari.getDiaNaixement();
				datePicker.updateDate(any, mes, dia);
			}
			
			final Button btnOk = (Button)findViewById(R.id.btnOk);
			final Button btnLogout = (Button)findViewById(R.id.btnLogout);
			
			btnOk.setOnClickListener(new View.OnClickListener() {			
				@Override
				public void onClick(View v) {
					int dia	= datePicker.getDayOfMonth();
					int mes	= datePicker.getMonth();
					int any	= datePicker.getYear();

					// A null result from validaEdat means the age is accepted. Otherwise refresh()
					// shows the message.
					errorMessage = null;
					errorMessage = validaEdat(Usuari.calculaAnys(dia, mes, any));
					
					if (errorMessage == null) {
						btnOkProgress.setVisibility(LinearLayout.VISIBLE);
						
						String aboutMe	= eAboutMe.getText().toString();
						String webPage	= eWebPage.getText().toString();
						
						// As on login, an untouched hint counts as no value and is stored as null.
						if (aboutMe.equals(defaultAboutMe)) {
							aboutMe = null;
						}
						if (webPage.equals(defaultWebPage)) {
							webPage = null;
						}
						
						usuari.setComentari(aboutMe);
						usuari.setWeb(webPage);
						usuari.setShowEmail		(showEmail.isChecked());
						usuari.setVibrate			(vibrateCheck.isChecked());
						usuari.setPlaySound		(playSoundCheck.isChecked());

						usuari.setDataNaixement	(dia, mes, any);
						
						// All inputs and both buttons stay disabled while the profile is saved, so
						// it can't be submitted twice.
						eAboutMe			.setEnabled(false);
						eWebPage			.setEnabled(false);
						showEmail		.setEnabled(false);
						vibrateCheck	.setEnabled(false);
						playSoundCheck	.setEnabled(false);
						datePicker		.setEnabled(false);
						
						btnLogout		.setEnabled(false);
						btnOk				.setEnabled(false);
						
						saveUsuari();

						changeMyProfile(usuari);
					} else {
						refresh();
					}
				}
			 });
	
			btnLogout.setOnClickListener(new View.OnClickListener() {			
				@Override
				public void onClick(View v) {
					logout();
					// usuari is cleared before showHideFamilies and saveUsuari, so both run with
					// no user set.
					usuari = null;
					showHideFamilies();
					saveUsuari();
					refreshBack();
				}
			 });
		}
	}
	


	
	/**
	 * Needs registerUsuari to be non-null. Same selector rule as the profile: reset all, then
	 * light the first matching flag.
	 */
	private void refreshRegisterSexe() {
		ImageView socHome		= (ImageView)findViewById(R.id.socHome);
		ImageView socDona		= (ImageView)findViewById(R.id.socDona);
		ImageView socParella	= (ImageView)findViewById(R.id.socParella);
		ImageView socTrans	= (ImageView)findViewById(R.id.socTrans);
		
		socHome.setImageResource	(R.drawable.icona_sex_home_disabled);
		socDona.setImageResource	(R.drawable.icona_sex_dona_disabled);
		socParella.setImageResource(R.drawable.icona_sex_parella_disabled);
		socTrans.setImageResource	(R.drawable.icona_sex_trans_disabled);
		
		if (registerUsuari.isHome()) {
			socHome.setImageResource(R.drawable.icona_sex_home);
		} else if (registerUsuari.isDona()) {
			socDona.setImageResource(R.drawable.icona_sex_dona);
		} else if (registerUsuari.isParella()) {
			socParella.setImageResource(R.drawable.icona_sex_parella);
		} else if (registerUsuari.isTrans()) {
			socTrans.setImageResource(R.drawable.icona_sex_trans);
		}		
	}
}
