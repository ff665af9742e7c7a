/*
 * Carries one API exchange as a Gson-mapped envelope. It holds the api name, result text, paging
 * counters and a params object. It has slots for a single Usuari, Relat and Missatge, and arrays
 * of families, users, relats, comments and messages. Every field is marked @Expose, so each one
 * takes part in JSON even when Gson is set to require that annotation. Callers fill only the slots
 * a given call needs, and the rest stay null or zero.
 */
package com.sybenex.catalog.classes;

import com.google.gson.annotations.Expose;


public class ApiTransport {

  @Expose
  private String api = null;

  @Expose
  private String result = null;

  @Expose
  private int totalPages = 0;

  @Expose
  private int currentPage = 0;

  @Expose
  private Params params = null;

  @Expose
  private Usuari usuari = null;

  @Expose
  private Relat relat = null;

  @Expose
  private Missatge missatge = null;

  @Expose
  private Familia[] families = null;

  @Expose
  private Usuari[] usuaris = null;

  @Expose
  private Relat[] relats = null;

  @Expose
  private Comentari[] comentaris = null;

  @Expose
  private Missatge[] missatges = null;

  public String getApi() {

    return api;

  }

  public String getResult() {

    return result;

  }

  public int getTotalPages() {

    return totalPages;

  }

  public int getCurrentPage() {

    return currentPage;

  }

  public Params getParams() {

    return params;

  }

  public Usuari getUsuari() {

    return usuari;

  }

  public Relat getRelat() {

    return relat;

  }

  public Missatge getMissatge() {

    return missatge;

  }

  public Familia[] getFamilies() {

    return families;

  }

  public Relat[] getRelats() {

    return relats;

  }

  public Usuari[] getUsuaris() {

    return usuaris;

  }

  public Comentari[] getComentaris() {

    return comentaris;

  }

  public Missatge[] getMissatges() {

    return missatges;

  }

  public void setApi(String api) {

    this.api = api;

  }

  public void setResult(String result) {

    this.result = result;

  }

  public void setTotalPages(int totalPages) {

    this.totalPages = totalPages;

  }

  public void setCurrentPage(int currentPage) {

    this.currentPage = currentPage;

  }

  public void setParams(Params params) {

    this.params = params;

  }

  public void setUsuari(Usuari usuari) {

    this.usuari = usuari;

  }

  public void setRelat(Relat relat) {

    this.relat = relat;

  }

  public void setMissatge(Missatge missatge) {

    this.missatge = missatge;

  }

  public void setFamilies(Familia[] families) {

    this.families = families;

  }

  public void setRelats(Relat[] relats) {

    this.relats = relats;

  }

  public void setUsuaris(Usuari[] usuaris) {

    this.usuaris = usuaris;

  }

  public void setComentaris(Comentari[] comentaris) {

    this.comentaris = comentaris;

  }

  public void setMissatges(Missatge[] missatges) {

    this.missatges = missatges;

  }

  /**
   * Nulls each slot of the given array in place but leaves the array reference and its length
   * unchanged; a null array is ignored.
   */
  public void clearArray(Object[] array) {
    if (array != null) {
      for (int cont1 = 0; cont1 < array.length; cont1++) {
        array[cont1] = null;
      }
    }
  }

  /**
   * Resets the api name, result, params, the single usuari, relat and missatge, and the comentaris
   * array; totalPages, currentPage and the families, usuaris, relats and missatges arrays keep
   * their values.
   */
  public void clear() {

    api = null;
    result = null;
    usuari = null;
    relat = null;
    comentaris = null;
    missatge = null;
    params = null;

  }

}
