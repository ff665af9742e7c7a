package com.sybenex.catalog.classes;


public class Page {

  public int page = 0;

  public Familia familia = null;

  public Usuari usuari = null;

  public Relat relat = null;

  public Page(int page, Familia familia, Usuari usuari, Relat relat) {
	this.page = page;
	this.familia = familia;
	this.usuari = usuari;
	this.relat = relat;
  }

  public boolean equals(int page, Familia familia, Usuari usuari, Relat
	  relat) {

	// Each object is checked by reference first. A null argument equals only a null stored
	// field.
	return (page == this.page &&
		   (familia == this.familia || familia != null && familia.equals(this.familia)) &&
	       (usuari == this.usuari || usuari != null && usuari.equals(this.usuari)) &&
  	       (relat == this.relat || relat != null && relat.equals(this.relat)));

  }

}
