package com.sybenex.catalog;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import cat.lib.errors.ErrorEx;
import cat.lib.piles.Lifo;
import cat.lib.timers.Timezable;
import cat.lib.utils.StringUtils;
import com.sybenex.catalog.classes.Familia;
import com.sybenex.catalog.classes.Page;
import com.sybenex.catalog.classes.Relat;
import com.sybenex.catalog.classes.Usuari;
import com.sybenex.catalog.interfaces.OnTouchInterface;
import com.qcervol.mypubli.jdk.AppParams;
import com.qcervol.mypubli.jdk.PubliInterface;

/**
 * Single activity that draws numbered pages into the same window. It keeps a history stack of Page
 * entries holding the page and its current family, user and story.
 */
public class MainActivity extends Activity implements AppActivity, PubliInterface, Timezable, OnTouchInterface {
	private Bitmap backgroundBitmap;
	private Lifo backPage;
	private int page;
	private Usuari usuari;
	private Familia currentFamilia;
	private Usuari currentUsuari;
	private Relat currentRelat;
	private Relat editRelat;
	private ErrorEx apiError;
	private boolean googlePlayVoted;
	private boolean askForPermisions;
	private int execucions;
	private String errorMessage;
	private AppParams appParams;
	private MainActivity activity;

	private void refreshEditRelat() {
		refreshHead2();
		refreshPublishFoto();
		final Familia[] list=generatePublishFamilies();
		Spinner spinner=(Spinner)findViewById(R.id.spinner);
		ArrayAdapter adapter = new ArrayAdapter<Familia>(this, R.layout.row_spinner, list);
		adapter.setDropDownViewResource(R.layout.row_spinner);		
		spinner.setAdapter(adapter);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
			}

			@Override
			public void onNothingSelected(AdapterView parent) {
			}

		});
		final ScrollView scrollView=(ScrollView)findViewById(R.id.scrollView);
		final TextView eTitle=(TextView)findViewById(R.id.eTitle);
		final TextView eDescription=(TextView)findViewById(R.id.eDescription);
		final TextView eRelat=(TextView)findViewById(R.id.eRelat);
		final TextView eYouTube=(TextView)findViewById(R.id.eYouTube);
		final TextView ePackageName=(TextView)findViewById(R.id.ePackageName);
		final CheckBox cbGrandesSeries=(CheckBox)findViewById(R.id.cbGrandesSeries);
		final CheckBox cbAnonim=(CheckBox)findViewById(R.id.cbAnonim);
		final LinearLayout grandesSeriesSurface=(LinearLayout)findViewById(R.id.grandesSeriesSurface);
		final LinearLayout youtubeSurface=(LinearLayout)findViewById(R.id.youtubeSurface);
		final LinearLayout packageNameSurface=(LinearLayout)findViewById(R.id.packageNameSurface);
		eTitle.setText(editRelat.getTitol());
		eDescription.setText(editRelat.getDescripcio());
		eRelat.setText(editRelat.getRelat());
		cbAnonim.setChecked(editRelat.getAnonim());
		if (usuari.isVIP() || usuari.isAdmin()) {
			youtubeSurface.setVisibility(View.VISIBLE);
			packageNameSurface.setVisibility(View.VISIBLE);
			grandesSeriesSurface.setVisibility(View.VISIBLE);
			eYouTube.setText(editRelat.getYoutube());
			ePackageName.setText(editRelat.getPackageName());
			cbGrandesSeries.setChecked(editRelat.getGransSeries());
		} else {
			youtubeSurface.setVisibility(View.GONE);
			packageNameSurface.setVisibility(View.GONE);
			grandesSeriesSurface.setVisibility(View.GONE);			
		}
		// Preselects the story's own family in the spinner.
		final int spinnerPosition=searchFamiliaInList(editRelat.getIdFamilia(), list);
		spinner.setSelection(spinnerPosition);
		final LinearLayout errorSurface=(LinearLayout)findViewById(R.id.errorSurface);
		final TextView errorMsg=(TextView)findViewById(R.id.errorMsg);
		final LinearLayout btnSendProgress=(LinearLayout)findViewById(R.id.btnSendProgress);
		btnSendProgress.setVisibility(View.GONE);
		errorSurface.setVisibility(View.GONE);
		// errorMessage survives redraws, so an error from an earlier attempt or a REFRESH_ERROR
		// action appears when the form is rebuilt.
		if (errorMessage!=null) {
			errorMsg.setText(errorMessage);
			errorSurface.setVisibility(View.VISIBLE);
		}
		final Button btnSave=(Button)findViewById(R.id.btnSave);
		btnSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				editRelat.setTitol(eTitle.getText().toString());
				editRelat.setRelat(eRelat.getText().toString());
				editRelat.setDescripcio(eDescription.getText().toString());
				editRelat.setAnonim(cbAnonim.isChecked());
				editRelat.setNick(usuari.getNick());
				if (usuari.isVIP() || usuari.isAdmin()) {
					editRelat.setYoutube(eYouTube.getText().toString());
					editRelat.setPackageName(ePackageName.getText().toString());
					editRelat.setGransSeries(cbGrandesSeries.isChecked());
				} else {
					// Non-VIP, non-admin users cannot keep a YouTube link or the large-series
					// flag, even if the story already had them.
					editRelat.setYoutube(null);
					editRelat.setGransSeries(false);					
				}
				Spinner spinner=(Spinner)findViewById(R.id.spinner);	
				Familia familia=(Familia)spinner.getSelectedItem();
				// With no family selected, the id becomes -1, which the validation below rejects.
				if (familia!=null)
					editRelat.setIdFamilia(familia.getId());
				else
					editRelat.setIdFamilia(-1);
				errorMessage=null;
				// Only the first failing check is reported: title, then story, then family. The
				// description may be empty.
				if (StringUtils.isEmpty(editRelat.getTitol())) {
					errorMessage=getResources().getString(R.string.publish_no_title);
				} else if (StringUtils.isEmpty(editRelat.getRelat())) {
					errorMessage=getResources().getString(R.string.publish_no_relat);
				} else if (editRelat.getIdFamilia()==-1) {
					errorMessage=getResources().getString(R.string.publish_no_familia);
				}
				// All inputs are disabled before sending, so a second tap cannot send the story
				// twice while the request runs.
				if (errorMessage==null) {					
					btnSave.setEnabled(false);
					eTitle.setEnabled(false);
					eDescription.setEnabled(false);
					eRelat.setEnabled(false);
					eYouTube.setEnabled(false);
					ePackageName.setEnabled(false);
					cbGrandesSeries.setEnabled(false);
					cbAnonim.setEnabled(false);
					btnSendProgress.setVisibility(View.VISIBLE);
					errorSurface.setVisibility(View.GONE);
					// An id of -1 means the story has not been created yet.
					if (editRelat.getId()==-1) {
						crearRelato(editRelat);
					} else {
						guardarRelato(editRelat);
					}
				
				} else {
					errorMsg.setText(errorMessage);
					errorSurface.setVisibility(View.VISIBLE);
					scrollView.scrollTo(0, 0);
				}
			
			}
		});

	}

    private void refreshDenunciarRelat() {
		refreshHead2();
		final ScrollView scrollView=(ScrollView)findViewById(R.id.scrollView);
		final LinearLayout errorSurface=(LinearLayout)findViewById(R.id.errorSurface);
		final TextView errorMsg=(TextView)findViewById(R.id.errorMsg);
		final CheckBox cbReason1=(CheckBox)findViewById(R.id.cbReason1);
		final CheckBox cbReason2=(CheckBox)findViewById(R.id.cbReason2);
		final CheckBox cbReason3=(CheckBox)findViewById(R.id.cbReason3);
		final CheckBox cbReason4=(CheckBox)findViewById(R.id.cbReason4);
		final EditText eDetails=(EditText)findViewById(R.id.eDetails);
		final Button btnOk=(Button)findViewById(R.id.btnOk);
		scrollView.scrollTo(0,0);
		if (errorMessage!=null) {
			errorSurface.setVisibility(View.VISIBLE);
			errorMsg.setText(errorMessage);
		} else {
			errorSurface.setVisibility(View.GONE);			
		}
		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean reason1=cbReason1.isChecked();
				boolean reason2=cbReason2.isChecked();
				boolean reason3=cbReason3.isChecked();
				boolean reason4=cbReason4.isChecked();
				String comentaris=eDetails.getText().toString();
				errorMessage=null;
				// A complaint needs at least one reason and non-empty details, checked in that
				// order.
				if (!reason1 && !reason2 && !reason3 && !reason4) {
					errorMessage=activity.getResources().getString(R.string.error_complaint_reason);
				} else if (StringUtils.isEmpty(comentaris)) {
					errorMessage=activity.getResources().getString(R.string.error_complaint_details);
				}
				if (errorMessage==null) {
					cbReason1.setEnabled(false);
					cbReason2.setEnabled(false);
					cbReason3.setEnabled(false);
					cbReason4.setEnabled(false);
					eDetails.setEnabled(false);
					btnOk.setEnabled(false);
					denunciarRelat(currentRelat, reason1, reason2, reason3, reason4, comentaris);
					// The local complaint count is increased and the page left right after
					// sending. The result of denunciarRelat is not waited for.
					currentRelat.incNumDenuncies();
					refreshBack();
				} else {
					refresh();
				}
			}
		});
    }
        
	private void refreshPermisionsError() {
		// A recycled bitmap cannot be drawn, so it is loaded again when missing or recycled.
		if (backgroundBitmap==null || backgroundBitmap.isRecycled()) {
			loadBackgrooundImage();
		}
		final ImageView imBackground=(ImageView)findViewById(R.id.imBackground);
		imBackground.setImageBitmap(backgroundBitmap);
		Button btnOk=(Button)findViewById(R.id.btnOk);
		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				askForPermisions=true;
				refreshBack();
			}
		});		
		Button btnCancel=(Button)findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				refreshBack();
			}
		});
	}
    
	private void refreshError() {
	
			String message1=null;
			String message2=null;
			// getError() is compared by exact string. Any code not listed falls through to the
			// generic unknown-error text.
			if (apiError.getError().equals("DATABASE_ERROR") || apiError.getError().equals("EMERGENCY_ERROR")) {
				message1=getResources().getString(R.string.error_server);
				message2=getResources().getString(R.string.error_server_offline);
			} else if (apiError.getError().equals("SOCKET_ERROR")) {
				message1=getResources().getString(R.string.error_socket);
				message2=getResources().getString(R.string.error_no_data);
			} else if (apiError.getError().equals("REQUEST_ERROR")) {
				message1=getResources().getString(R.string.error_server);
				message2=getResources().getString(R.string.error_no_data);
			} else {
				message1=getResources().getString(R.string.error_server);
				message2 = getResources().getString(R.string.error_unknow);	
			}
			TextView errorCode=(TextView)findViewById(R.id.errorCode);
			errorCode.setText(message1);
			TextView errorMessage=(TextView)findViewById(R.id.errorMessage);
			errorMessage.setText(message2);
			Button btnOk=(Button)findViewById(R.id.btnOk);
			btnOk.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// On this page, OK quits the app instead of going back.
					appParams.exit();
				}
			});
	}
	
	private boolean incrementaPartides() {
		execucions++;
		// Returns true on every third run unless the user has already voted. For example,
		// execucions 3, 6 and 9 give true, and 4 and 5 give false.
		return !googlePlayVoted && execucions%3==0;	
	}
	

	public void refresh(int page, boolean changed, boolean push) {
		Page popPage=null;
		if (!backPage.isEmpty()) {
			popPage=(Page)backPage.peek();
		}
		// Pages -1, 1, 12 and 13 are never recorded in the history, and a page equal to the
		// current top entry is not pushed twice, so going back never lands on the same entry
		// again.
		if (push && (popPage==null || !popPage.equals(page, currentFamilia, currentUsuari, currentRelat)) && page!=-1 && page!=1 && page!=12 && page!=13) {
			// Switching between sibling pages replaces the top history entry instead of stacking it.
			if (popPage!=null) {			
				// Pages 2 and 3 replace each other on the stack, as do 18 and 19. Going back from
				// either one then skips its sibling and reaches the entry before both.
				if ((popPage.page==2 && page==3) || (popPage.page==3 && page==2)) {
					backPage.pop();
				}
				if ((popPage.page==18 && page==19) || (popPage.page==19 && page==18)) {
					backPage.pop();
				}
			}
			backPage.push(new Page(page, currentFamilia, currentUsuari, currentRelat));	
		}
		// When false, the refresh methods below reuse the views already on screen.
		if (changed)
			changePage(page);
		if (page==1) {
			refreshLogo();
		} else if (page==2) {
			refreshMainMenu();
		} else if (page==3) {
			refreshMainAutors();
		} else if (page==12) {
			refreshLogin();
		} else if (page==11) {
			refreshError();
		} else if (page==4) {
			refreshRelats();
		} else if (page==5) {
			refreshUsuaris();
		} else if (page==7) {
			refreshRelat();
		}  else if (page==8) {
			refreshUsuari();
		} else if (page==13) {
			refreshGuest();
		} else if (page==9) {
			refreshPerfil();
		} else if (page==10) {
			refreshAboutUs();
		} else if (page==14) {
			refreshPermisionsError();
		} else if (page==15) {
			refreshRegister();
		} else if (page==16) {
			refreshSearch();
		} else if (page==17) {
			refreshComentaris();
		} else if (page==18) {
			refreshMissatgesIn();
		} else if (page==19) {
			refreshMissatgesOut();
		} else if (page==20) {
			refreshMissatge();
		} else if (page==21) {
			refreshSendMissatge();
		} else if (page==22) {
			refreshEditRelat();
		} else if (page==23) {
			refreshDenunciarRelat();
		} else if (page==24) {
			refreshBiblioteca();
		} 
	}
	
	/**
	 * The layout is swapped only when the target differs from the current page field. Redrawing
	 * the same page keeps its views.
	 */
	public void refresh(int page) {
		boolean changed=false;
		if (this.page!=page)
			changed=true;
		refresh(page, changed, true);
	}
	
	public void refresh() {
		refresh(page);
	}
	
	public void refreshBack() {
		// The bottom history entry is never popped. On page 13 nothing is popped at all, so going
		// back redraws the top entry.
		if (backPage.size()>1 && page!=13) {
			backPage.pop();
		}
		// The state is restored from the new top entry before redrawing. If the stack is empty,
		// the current page and objects are kept.
		if (!backPage.isEmpty()) {
			Page pageElement=(Page)backPage.peek();			
			this.page=pageElement.page;
			currentFamilia=pageElement.familia;
			currentUsuari=pageElement.usuari; 
			currentRelat=pageElement.relat;			
		}
		// push is false so the entry being returned to is not pushed again. changed is true so the
		// layout is always swapped.
		refresh(page, true, false);
	}	
	
	@Override
	public void refresh(Bundle bundle) {
		String action=null;
		String error=null;
		boolean changed=true;
		boolean push=false;
		int page=this.page;
		if (bundle!= null) {
			action=bundle.getString("action");
			changed=bundle.getBoolean("changed", false);
			error=bundle.getString("error");
			push=bundle.getBoolean("push", true);
			page=bundle.getInt("page", 2);
		}
		if (action!=null) {
			if (action.equals("BACK")) {
				refreshBack();
			} else if (action.equals("REFRESH")) {
				refresh(page, changed, push);
			} else if (action.equals("REFRESH_PROFILE_PHOTO")) {
				refreshPerfilFoto();
			} else if (action.equals("REFRESH_RELAT_PHOTO")) {
				refreshPublishFoto();
			} else if (action.equals("REFRESH_ERROR")) {
				// This only stores the message. It is shown the next time a page that reads
				// errorMessage is drawn.
				this.errorMessage=error;
			} else if (action.equals("INIT_PUBLICITAT")) {
				appParams.initPublicitat();
			} else if (action.equals("INTERTITIAL_COMPLITED")) {
				finish();					
			}
		}
	}
}
