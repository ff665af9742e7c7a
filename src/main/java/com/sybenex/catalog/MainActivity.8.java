package com.sybenex.catalog;

import android.Manifest;
import android.app.Activity;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import cat.lib.timers.Timezable;
import com.sybenex.catalog.adapters.MissatgesListAdapter;
import com.sybenex.catalog.adapters.OnTouchImageAdapter;
import com.sybenex.catalog.adapters.RelatsListAdapter;
import com.sybenex.catalog.adapters.UsuarisListAdapter;
import com.sybenex.catalog.classes.Comentari;
import com.sybenex.catalog.classes.Familia;
import com.sybenex.catalog.classes.MenuItem;
import com.sybenex.catalog.classes.Missatge;
import com.sybenex.catalog.classes.Params;
import com.sybenex.catalog.classes.Relat;
import com.sybenex.catalog.classes.Usuari;
import com.sybenex.catalog.interfaces.OnTouchInterface;
import com.qcervol.mypubli.jdk.PubliInterface;

/**
 * Main screen. It keeps the current page, family, relat, user and message, and rebuilds the
 * matching views on each refresh.
 */
public class MainActivity extends Activity implements AppActivity, PubliInterface, Timezable, OnTouchInterface {
	private final int[][] MENU_COLOURS;
	private final int[][] MENU_COLOURS_TABLET;
	private final int[][] ICONS_ZOOM_IN;
	private final int[][] ICONS_ZOOM_OUT;
	private final int[] UNREAD_ICONS;

	private MainActivity activity;
	private int page;
	private String idioma;
	private boolean askForPermisions;
	private boolean writeStorageGranted;
	private Usuari usuari;
	private Params parameters;
	private Familia[] familiesRelats;
	private Familia[] familiesAutors;
	private MenuItem[] menuFamilies;
	private MenuItem[] menuAutors;
	private Familia currentFamilia;
	private Relat currentRelat;
	private Usuari currentUsuari;
	private Missatge currentMissatge;
	private int currentPage;
	private int totalPages;
	private int screenWidth;
	private int relatTextSize;
	private int relatTexture;
	private boolean relatShowTools;
	private RelatsListAdapter relatsAdapter;
	private UsuarisListAdapter usuarisAdapter;
	private MissatgesListAdapter missatgesAdapter;
	private Relat[] seguirLeyendo;
	/**
	 * Vertical scroll offset of the main menu, kept across page changes.
	 */
	private int desplY;

	private void refreshTools(){
		final LinearLayout bibliotecaSurface = (LinearLayout) findViewById(R.id.bibliotecaSurface);
		final ImageView btn_biblioteca = (ImageView) findViewById(R.id.btn_biblioteca);
		final ImageView btn_publish_relat = (ImageView) findViewById(R.id.btn_publish_relat);
		final ImageView btn_mensajes = (ImageView) findViewById(R.id.btn_mensajes);
	    final ImageView btn_buscar = (ImageView) findViewById(R.id.btn_buscar);
	    final ImageView unread_mensajes = (ImageView) findViewById(R.id.unread_mensajes);
		final ImageView btn_share = (ImageView) findViewById(R.id.btn_share);

		int index;
		if (usuari!=null && usuari.getUnreadMessages()>0){
			unread_mensajes.setVisibility(View.VISIBLE);
			// An unread count of 1 uses icon 0. Counts beyond the array length reuse the last
			// icon.
			index = usuari.getUnreadMessages()-1;
			if (index>=UNREAD_ICONS.length) index = UNREAD_ICONS.length-1;
			unread_mensajes.setImageResource(UNREAD_ICONS[index]);
		}else{
			unread_mensajes.setVisibility(View.GONE);
		}

		if (parameters.getBibliotecable()){
			bibliotecaSurface.setVisibility(View.VISIBLE);
			btn_biblioteca.setOnTouchListener(new OnTouchImageAdapter(this, 33, R.drawable.icona_biblioteca_on, R.drawable.icona_biblioteca_off));
		}else{
			bibliotecaSurface.setVisibility(View.GONE);
		}

		// Logged-out users keep the same touch codes. Only the images switch to the disabled set.
		if (usuari!=null){
			btn_publish_relat.setImageResource(R.drawable.icona_mis_relatos_off);
			btn_mensajes.setImageResource(R.drawable.icona_mensajes_off);
			btn_publish_relat.setOnTouchListener(new OnTouchImageAdapter(this, 32, R.drawable.icona_mis_relatos_on, R.drawable.icona_mis_relatos_off));
			btn_mensajes.setOnTouchListener(new OnTouchImageAdapter(this, 25, R.drawable.icona_mensajes_on, R.drawable.icona_mensajes_off));
		}else{
			btn_publish_relat.setImageResource(R.drawable.icona_mis_relatos_disabled_off);
			btn_mensajes.setImageResource(R.drawable.icona_mensajes_disabled_off);
			btn_publish_relat.setOnTouchListener(new OnTouchImageAdapter(this, 32, R.drawable.icona_mis_relatos_disabled_on, R.drawable.icona_mis_relatos_disabled_off));
			btn_mensajes.setOnTouchListener(new OnTouchImageAdapter(this, 25, R.drawable.icona_mensajes_disabled_on, R.drawable.icona_mensajes_disabled_off));
		}

		// On page 16 search gets the disabled images but keeps its touch listener.
		if (page == 16){
			btn_buscar.setImageResource(R.drawable.icona_buscar_disabled_off);
			btn_buscar.setOnTouchListener(new OnTouchImageAdapter(this, 10, R.drawable.icona_buscar_disabled_on, R.drawable.icona_buscar_disabled_off));
		}else{
			btn_buscar.setImageResource(R.drawable.icona_buscar_off);
			btn_buscar.setOnTouchListener(new OnTouchImageAdapter(this, 10, R.drawable.icona_buscar_on, R.drawable.icona_buscar_off));
		}

		btn_share.setOnTouchListener(new OnTouchImageAdapter(this, 24, R.drawable.icona_share_on, R.drawable.icona_share_off));
	}

	private void refreshMissatgesTools(){
		final ImageView btn_send_email = (ImageView) findViewById(R.id.btn_send_email);
		btn_send_email.setOnTouchListener(new OnTouchImageAdapter(this, 29, R.drawable.icona_resend_on, R.drawable.icona_resend_off));

		final ImageView btn_delete = (ImageView) findViewById(R.id.btn_delete);
		btn_delete.setOnTouchListener(new OnTouchImageAdapter(this, 31, R.drawable.icona_delete_on, R.drawable.icona_delete_off));
	}

	private void refreshMenuItems(final Familia[] families, final MenuItem[] menu){
        final ScrollView scrollView = (ScrollView) findViewById(R.id.scrollView);
        // Posted so the saved offset is applied after the new rows are laid out. desplY is saved
        // on click, before the family opens.
        scrollView.post(new Runnable(){
            @Override
            public void run(){
                scrollView.scrollTo(0, desplY);
            }
        });

		int[][] colors = MENU_COLOURS;
		int padding = 10;
		if (isTablet()){
			colors = MENU_COLOURS_TABLET;
			padding = 15;
		}
		// The column count comes from the first colour row. Rows 5 and 6 are indexed by column, so
		// every row needs at least cols entries.
		final int cols = colors[0].length;
		// Each cell is square. The screen width, less padding on both sides and between columns,
		// is shared by cols. For example, if getPixels(10) returns 20, cols is 3 and the width is
		// 720, then (720 - 20*4) / 3 = 213.
		final int size = (int) ((screenWidth - getPixels(padding) * (cols + 1)) / cols);
		int line = 0;
		int col = 0;

		// Integer division over every slot, including hidden items and separators. For example, 10
		// items in 3 columns give 3.
		int totalLines = menu.length / cols;
		LinearLayout menuSurface = (LinearLayout) findViewById(R.id.menuSurface);
		for (int i=0; i<menu.length; i++){
			final MenuItem item = menu[i];
			if (item!=null && item.getVisible()){
				// id -16 marks a separator row
				if (item.getId()!=-16){
					if (col==0) LayoutInflater.from(activity.getApplicationContext()).inflate(R.layout.row_menu, (LinearLayout) menuSurface, true);
	
					LinearLayout row_menu = (LinearLayout) findViewById(R.id.row_menu);
					LayoutInflater.from(activity.getApplicationContext()).inflate(R.layout.row_menu_col, (LinearLayout) row_menu, true);
	
					// Inflated rows and columns reuse the same view ids, so findViewById returns
					// the first match. Each inflated column has its ids reset to 0 once it is set
					// up, so the next lookup finds the newly inflated one.
					final LinearLayout column = (LinearLayout) findViewById(R.id.column);
					final ImageView iconColumn = (ImageView) findViewById(R.id.iconColumn);
					TextView textColumn = (TextView) findViewById(R.id.textColumn);
					
					if (item.getColor()==-1){
						setButtonParams(column, size, size, colors[5][col], colors[6][col], totalLines, line);
					}else{
						setButtonParams(column, size, size, item.getColor());
					}
	
					if (item.getIcon()!=-1) iconColumn.setImageResource(item.getIcon());
					textColumn.setText(item.getNom());
                    column.setOnClickListener(new View.OnClickListener(){
                        @Override
                        public void onClick(View v){
                            if (item!=null){
                                desplY = scrollView.getScrollY();
                                openFamilia(families, item.getId());
                            }
                        }
                    });
					column.setId(0);
					iconColumn.setId(0);
					textColumn.setId(0);
					col++;
					if (col>=cols){
						line++;
		                col = 0;
		                // Resetting the row id only when the row is full keeps later columns going
		                // into the same row. The next item with col 0 inflates a fresh row.
		                row_menu.setId(0);
					}
				}else{
					// A separator that arrives mid-row first closes the row with one flat filler
					// column spanning the unused cells. For example, with 3 columns and 1 used,
					// the filler is 2 * size wide.
					if (col!=0){
						LinearLayout row_menu = (LinearLayout) findViewById(R.id.row_menu);
						LayoutInflater.from(activity.getApplicationContext()).inflate(R.layout.row_menu_col, (LinearLayout) row_menu, true);
						final int width = (cols - col) * size;
						LinearLayout column = (LinearLayout) findViewById(R.id.column);
						ImageView iconColumn = (ImageView) findViewById(R.id.iconColumn);
						TextView textColumn = (TextView) findViewById(R.id.textColumn);
						setButtonParams(column, width, size, 0xFFF5F5F5);
	
						column.setId(0);
						iconColumn.setId(0);
						textColumn.setId(0);
						row_menu.setId(0);
						col = 0;
					}
					LayoutInflater.from(activity.getApplicationContext()).inflate(R.layout.row_menu_separador, menuSurface, true);
				}
			}else{
				// Null or hidden entries still take a slot, as an empty row.
				LayoutInflater.from(activity.getApplicationContext()).inflate(R.layout.row_menu_empty, menuSurface, true);
			}
		}
	}

	public void openFamilia(final Familia[] families, final int idFamilia){
		final Familia familia = searchFamilia(families, idFamilia);
		if (familia!=null){
		    // Reopening the family that is already current does nothing, not even a refresh.
		    if (!familia.equals(currentFamilia)){
    			currentFamilia = familia;
    			if (currentFamilia!=null){
                    // This local page shadows the field, and the field is left unchanged. Relat
                    // families show page 4, user families page 5, and any other family stays on 4.
                    int page = 4;
                    if (currentFamilia.isFamiliaRelats()){
                        page = 4;
						currentFamilia.setFirstRelatVisible(0);
						// Family -11 is filled from seguirLeyendo and always counts as a single
						// page.
						if (currentFamilia.getId()==-11){
	    					currentFamilia.clear(-3);
	    					currentFamilia.addNoNull(seguirLeyendo, -3);
							currentPage = 1;
							totalPages = 1;
						}else if (currentFamilia.getId()==-6 && (usuari==null || usuari.isExpulsat())){
							page = 13;
						}else if (currentFamilia.getId()==-2 && (usuari==null || usuari.isGuest() || usuari.isExpulsat())){
							page = 13;
						}else if (currentFamilia.isEmpty()){
							if (currentFamilia.getId()>=0){
								getRelats(-1, currentFamilia.getId());
							}else{
								getRelats(currentFamilia.getId(), currentFamilia.getId());
							}
						}
                    }else if (currentFamilia.isFamiliaUsuaris()){
                    	page = 5;
                        if (currentFamilia.isEmpty()) getUsuaris(currentFamilia.getId(), currentFamilia.getId());
                    }
    	            refresh(page, true, true);
                }
		    }
		}
	}

	public void openUsuari(final String nick){
		page = 8;
		currentUsuari = searchUsuari(nick);
		// An unknown nick gets a new Usuari so the page can open at once. It is loaded if not yet
		// loaded, and refresh follows straight after.
		if (currentUsuari==null) currentUsuari = Usuari.newUsuari(nick);
		if (!currentUsuari.getLoaded()) getUsuari(currentUsuari);
		refresh(page, true, true);
	}

	public void deleteComentari(Relat relat, final Comentari comentari){
		// The flag is set on the local object before the request, so the refresh already shows the
		// change.
		comentari.setEliminat(true);
		deleteComentari(comentari);
		refresh();
	}

	public void restoreComentari(Relat relat, final Comentari comentari){
		comentari.setEliminat(false);
		restoreComentari(comentari);
		refresh();
	}

	private void refreshMainAutors(){
		refreshHead();
		refreshTabs();
        refreshTools();
		refreshMenuItems(familiesAutors, menuAutors);
	}

	private void refreshMainMenu(){
		refreshHead();
		refreshTabs();
        refreshTools();
		refreshMenuItems(familiesRelats, menuFamilies);
		// Checked on each main-menu refresh only while askForPermisions is set, using request code
		// 0.
		if (askForPermisions) writeStorageGranted = checkPermision(Manifest.permission.WRITE_EXTERNAL_STORAGE, 0);
	}

	private void refreshRelats(){
		TextView btnTabTitle = (TextView) findViewById(R.id.btnTabTitle);
		btnTabTitle.setText(currentFamilia.getFamilia(idioma));

		refreshHead2();
		if (currentFamilia!=null){
			final ListView listView = (ListView) findViewById(R.id.listView);
			relatsAdapter = (RelatsListAdapter) listView.getAdapter();
			// The adapter is only reused while it still shows the same family id. Otherwise a new
			// one replaces it.
			if (relatsAdapter==null || currentFamilia.getId()!=relatsAdapter.getFamiliaId()){
				relatsAdapter = new RelatsListAdapter(MainActivity.this, currentFamilia, idioma);
				listView.setAdapter(relatsAdapter);
			}else{
				relatsAdapter.notifyDataSetChanged();
			}
			// The clicked position is stored on the family and restored once when the list is
			// shown again, then reset to 0 so later refreshes start at the top.
			if (currentFamilia.getFirstRelatVisible()!=0){
				listView.post(new Runnable(){
		            @Override
		            public void run(){
		        		if (currentFamilia!=null){
		        			listView.setSelection(currentFamilia.getFirstRelatVisible());
		        			currentFamilia.setFirstRelatVisible(0);
		        		}
		            }
		        });
			}
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id){
					if (currentFamilia!=null){
						currentFamilia.setFirstRelatVisible(position);
						currentRelat = (Relat) currentFamilia.getItem(position);
						if (currentRelat!=null){
	                        if (!currentRelat.getLoaded()) getRelat(currentRelat);
							// Opening a relat from the list always starts with the tools shown.
							relatShowTools = true;
		                    refresh(7);
						}
					}
				}
			});
		}
	}

	private void refreshUsuaris(){
		TextView btnTabTitle = (TextView) findViewById(R.id.btnTabTitle);
		btnTabTitle.setText(currentFamilia.getFamilia());

		refreshHead2();
		if (currentFamilia!=null){
			final ListView listView = (ListView) findViewById(R.id.listView);
			usuarisAdapter = (UsuarisListAdapter) listView.getAdapter();
			if (usuarisAdapter==null){
				usuarisAdapter = new UsuarisListAdapter(MainActivity.this, usuari, currentFamilia);
				listView.setAdapter(usuarisAdapter);
			}else{
				usuarisAdapter.notifyDataSetChanged();
			}
			if (currentFamilia.getFirstRelatVisible()!=0){
				listView.post(new Runnable(){
		            @Override
		            public void run(){
		        		if (currentFamilia!=null){
		        			listView.setSelection(currentFamilia.getFirstRelatVisible());
		        			currentFamilia.setFirstRelatVisible(0);
		        		}
		            }
		        });
			}
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id){
					if (currentFamilia!=null){
						currentFamilia.setFirstRelatVisible(position);
						currentUsuari = (Usuari) currentFamilia.getItem(position);
						if (currentUsuari!=null){
	                        if (!currentUsuari.getLoaded()) getUsuari(currentUsuari);
		                    refresh(8);
						}
					}
				}
			});
		}
	}

	private void refreshMissatgesChecks(){
		final CheckBox checkAll = (CheckBox) findViewById(R.id.checkAll);
		// This runs while the previous refresh's listener is still attached. If the box was
		// checked, unchecking it here also unchecks every message.
		checkAll.setChecked(false);
		checkAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){
				// Every item in the current family is cast to Missatge, so this is only valid on
				// the message pages.
				for (int i=0; i<currentFamilia.size(); i++){
					final Missatge missatge = (Missatge) currentFamilia.getItem(i);
					missatge.setChecked(isChecked);
				}
				missatgesAdapter.notifyDataSetChanged();
			}
		});

		final CheckBox checkDeleted = (CheckBox) findViewById(R.id.checkDeleted);
		checkDeleted.setChecked(currentFamilia.getShowAll());
		checkDeleted.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){
				// The new state is read from the box itself, then the list is rebuilt.
				currentFamilia.setShowAll(checkDeleted.isChecked());
				refresh();
			}
		});
	}

	private void refreshMissatgesIn(){
		refreshMissatgesTabs();
		refreshMissatgesTools();
        refreshHead2();
		if (currentFamilia!=null){
			refreshMissatgesChecks();

			TextView btnTabTitle = (TextView) findViewById(R.id.btnTabTitle);
			btnTabTitle.setText(currentFamilia.getFamilia());

			final ListView listView = (ListView) findViewById(R.id.listView);
			missatgesAdapter = (MissatgesListAdapter) listView.getAdapter();
			if (missatgesAdapter==null){
				missatgesAdapter = new MissatgesListAdapter(MainActivity.this, currentFamilia);
				listView.setAdapter(missatgesAdapter);
			}else{
				missatgesAdapter.notifyDataSetChanged();
			}
			if (currentFamilia.getFirstRelatVisible()!=0){
				listView.post(new Runnable(){
		            @Override
		            public void run(){
		        		if (currentFamilia!=null){
		        			listView.setSelection(currentFamilia.getFirstRelatVisible());
		        			currentFamilia.setFirstRelatVisible(0);
		        		}
		            }
		        });
			}
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id){
					if (currentFamilia!=null){
						currentFamilia.setFirstRelatVisible(position);
						currentMissatge = (Missatge) currentFamilia.getItem(position);
						if (currentMissatge!=null){
	                        if (!currentMissatge.getLoaded()) getMissatge(currentMissatge);
		                    refresh(20);
						}
					}
				}
			});
		}
	}

	private void refreshMissatgesOut(){
		refreshMissatgesTabs();
		refreshMissatgesTools();
        refreshHead2();
		if (currentFamilia!=null){
			refreshMissatgesChecks();

			TextView btnTabTitle = (TextView) findViewById(R.id.btnTabTitle);
			btnTabTitle.setText(currentFamilia.getFamilia());

			final ListView listView = (ListView) findViewById(R.id.listView);
			missatgesAdapter = (MissatgesListAdapter) listView.getAdapter();
			if (missatgesAdapter==null){
				missatgesAdapter = new MissatgesListAdapter(MainActivity.this, currentFamilia);
				listView.setAdapter(missatgesAdapter);
			}else{
				missatgesAdapter.notifyDataSetChanged();
			}
			if (currentFamilia.getFirstRelatVisible()!=0){
				listView.post(new Runnable(){
		            @Override
		            public void run(){
		        		if (currentFamilia!=null){
		        			listView.setSelection(currentFamilia.getFirstRelatVisible());
		        			currentFamilia.setFirstRelatVisible(0);
		        		}
		            }
		        });
			}
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id){
					if (currentFamilia!=null){
						currentFamilia.setFirstRelatVisible(position);
						currentMissatge = (Missatge) currentFamilia.getItem(position);
						if (currentMissatge!=null){
	                        if (!currentMissatge.getLoaded()) getMissatge(currentMissatge);
		                    refresh(20);
						}
					}
				}
			});
		}
	}

	private void setSize(TextView relatTitol, TextView relatText, TextView relatAutor1, TextView relatAutor2){
		// Sizes are in pixels, relative to relatTextSize: the title is getPixels(10) larger and
		// each author line getPixels(2) larger.
		relatTitol.setTextSize(TypedValue.COMPLEX_UNIT_PX, relatTextSize + getPixels(10));
        relatText.setTextSize(TypedValue.COMPLEX_UNIT_PX, relatTextSize);
        relatAutor1.setTextSize(TypedValue.COMPLEX_UNIT_PX, relatTextSize + getPixels(2));
        relatAutor2.setTextSize(TypedValue.COMPLEX_UNIT_PX, relatTextSize + getPixels(2));
	}
	
	/**
	 * Each icon table has one row per texture, so relatTexture must be a valid row. Index 0 is the
	 * disabled image, 2 the normal one and 3 the pressed one.
	 */
	private void setZoomIcon(int maxSize, int minSize, final ImageView btn_zoom_in, final ImageView btn_zoom_out){
		if (relatTextSize<maxSize){
			btn_zoom_in.setImageResource(ICONS_ZOOM_IN[relatTexture][2]);
			btn_zoom_in.setOnTouchListener(new OnTouchImageAdapter(this, 1,
					                                               ICONS_ZOOM_IN[relatTexture][3],
					                                               ICONS_ZOOM_IN[relatTexture][2]));
		}else{
			btn_zoom_in.setImageResource(ICONS_ZOOM_IN[relatTexture][0]);
			// With no listener at the limit, the size cannot step past maxSize or minSize from
			// these buttons.
			btn_zoom_in.setOnTouchListener(null);
		}
		if (relatTextSize>minSize){
			btn_zoom_out.setImageResource(ICONS_ZOOM_OUT[relatTexture][2]);
			btn_zoom_out.setOnTouchListener(new OnTouchImageAdapter(this, 2,
					                                                ICONS_ZOOM_OUT[relatTexture][3],
					                                                ICONS_ZOOM_OUT[relatTexture][2]));
		}else{
			btn_zoom_out.setImageResource(ICONS_ZOOM_OUT[relatTexture][0]);
			btn_zoom_out.setOnTouchListener(null);
		}
	}
}
