/*
 * Models one private message between two nicks and maps it to JSON through Gson's @Expose fields.
 * Built with the two-argument constructor, which sets itemType and an error text, it also serves
 * as a status placeholder in a family list. status moves through sent, received and read, and each
 * side keeps its own deleted flag. Helper methods build a quoted reply body, strip tags and copy
 * the persisted fields from another message.
 */
package com.sybenex.catalog.classes;

import cat.lib.utils.NumberToString;
import cat.lib.utils.StringUtils;

import com.google.gson.annotations.Expose;
import com.sybenex.catalog.interfaces.FamiliaItemInterface;

import java.util.Date;


public class Missatge implements FamiliaItemInterface {

  public final static int MISSATGE_ENVIAT = 0;
  public final static int MISSATGE_REBUT = 1;
  public final static int MISSATGE_LLEGIT = 2;

  public final static int I_AM_SENDER = 0;
  public final static int I_AM_RECEIVER = 1;

  @Expose
  private int id = 0;

  @Expose
  private String nickSender = null;

  @Expose
  private String nickReceiver = null;

  @Expose
  private String subject = null;

  @Expose
  private String missatge = null;

  @Expose
  private Date dataSended = null;

  @Expose
  private Date dataReaded = null;

  @Expose
  private int status = MISSATGE_ENVIAT;

  @Expose
  private boolean senderEliminat = false;

  @Expose
  private boolean receiverEliminat = false;

  private int itemType = Familia.ITEM_MISSATGE;

  private String errorDescription = null;

  private boolean checked = false;

  private boolean enableNickReceiver = true;

  public Missatge() { itemType = Familia.ITEM_MISSATGE; }

  public Missatge(int id) {
	this.id = id;
    itemType = Familia.ITEM_MISSATGE;
  }

  public Missatge(int itemType, String errorDescription) {
	this.itemType = itemType;
	this.errorDescription = errorDescription;
  }

  @Override
  public String toString() {

	return "MISSATGE." + id;

  }

  public boolean equals(Missatge missatge) {

	boolean res = false;
	if (missatge != null) {
	  if (missatge.getId() == this.id)
		res = true;
	}
	return res;

  }

  public boolean equals(int otherId) {

	boolean res = false;
	if (this.id == otherId)
	  res = true;
	return res;

  }

  /**
   * False when missatge1 is null, even if missatge2 is also null; otherwise the ids decide through
   * equals(Missatge).
   */
  public static boolean equal(Missatge missatge1, Missatge missatge2) {

    boolean res = false;
    if (missatge1 != null) {
      if (missatge1.equals(missatge2))
        res = true;
    }
    return res;

  }

  public int getId() {

	return id;

  }

  public String getNickSender() {

	return StringUtils.notNull(nickSender);

  }

  public String getNickReceiver() {

	return StringUtils.notNull(nickReceiver);

  }

  public String getSubject() {

	return StringUtils.notNull(subject);

  }

  public String getMissatge() {

	return StringUtils.notNull(missatge);

  }

  public Date getDataSended() {

	return dataSended;

  }

  public Date getDataReaded() {

	return dataReaded;

  }

  public int getStatus() {

	return status;

  }

  public boolean getSenderEliminat() {

	return senderEliminat;

  }

  public boolean getReceiverEliminat() {

	return receiverEliminat;

  }

  /**
   * The sent date is formatted with its time, while the read date below is formatted as a date
   * only.
   */
  public String getDataSendedAsString() {

	return NumberToString.toDateTimeString(dataSended);

  }

  public String getDataReadedAsString() {

	return NumberToString.toDateString(dataReaded);

  }

  /**
   * Replaces newlines in the body with <br> tags through StringUtils.substString.
   */
  public String getMissatgeAsHtml() {

	return StringUtils.substString(missatge, "\n", "<br>", (byte) 1);

  }

  public boolean isReaded() {

    return (this.status == MISSATGE_LLEGIT);

  }

  public boolean isReceived() {

    return (this.status == MISSATGE_REBUT);

  }

  public boolean isSended() {

	return (this.status == MISSATGE_ENVIAT);

  }

  @Override
  public boolean isChecked() {

	return checked;

  }

  public boolean isSenderEliminat() {

	return senderEliminat;

  }

  public boolean isReceiverEliminat() {

	return receiverEliminat;

  }

  @Override
  public int getItemType() {

	return itemType;

  }

  @Override
  public String getErrorDescription() {

    return StringUtils.notNull(errorDescription);

  }

  /**
   * True once the body text is non-empty, whatever the other fields hold.
   */
  public boolean getLoaded() {

    return !StringUtils.isEmpty(missatge);

  }

  public boolean getEnableNickReceiver() {

    return enableNickReceiver;

  }

  public void setId(int id) {

	this.id = id;

  }

  public void setNickSender(String nickSender) {

	this.nickSender = StringUtils.copy(nickSender, 16);

  }

  public void setNickReceiver(String nickReceiver) {

	this.nickReceiver = StringUtils.copy(nickReceiver, 16);

  }

  public void setSubject(String subject) {

	this.subject = StringUtils.copy(subject, 80);

  }

  public void setMissatge(String missatge) {

	this.missatge = missatge;

  }

  public void setDataSended(Date dataSended) {

	this.dataSended = dataSended;

  }

  public void setDataReaded(Date dataReaded) {

	this.dataReaded = dataReaded;

  }

  public void setStatus(int status) {

	this.status = status;

  }

  @Override
  public void setChecked(boolean checked) {

	this.checked = checked;

  }

  public void setSenderEliminat(boolean senderEliminat) {

	this.senderEliminat = senderEliminat;

  }

  public void serReceiverEliminat(boolean receiverEliminat) {

	this.receiverEliminat = receiverEliminat;

  }

  @Override
  public void setItemType(int itemType) {

	this.itemType = itemType;

  }

  @Override
  public void setErrorDescription(String errorDescription) {

    this.errorDescription = errorDescription;

  }

  public void setEnableNickReceiver(boolean enableNickReceiver) {

    this.enableNickReceiver = enableNickReceiver;

  }

  @Override
  public void invChecked() {

	this.checked = !checked;

  }

  public void invSenderEliminat() {

	this.senderEliminat = !senderEliminat;

  }

  public void invReceiverEliminat() {

	this.receiverEliminat = !receiverEliminat;

  }

  // Removes every "<...>" tag from the text
  private String eliminaHtml(String text) {

	  // Same tag stripping as in Comentari: the search restarts from position 0 after each cut,
	  // and an unmatched '<' ends it with the rest kept.
	  int finalPos;
	  int pos = StringUtils.charPos(text, '<', 0);
	  while (pos != -1) {
		  finalPos = StringUtils.charPos(text, '>', pos);
		  if (finalPos == -1) break;
		  text = StringUtils.copy(text, pos) + StringUtils.copy(text, finalPos + 1, -1);
		  pos = StringUtils.charPos(text, '<', 0);
	  }
	  return text;

  }

  public void eliminaHtml() {

	  subject = eliminaHtml(subject);
	  missatge = eliminaHtml(missatge);

  }

  /**
   * Prefixes the stored subject as is; a null subject yields "Fwd: null" by string concatenation.
   */
  public String responseSubject() {

	return "Fwd: " + subject;

  }

  /**
   * Builds a quoted reply: "> " starts the body and ">" follows each newline, then tags are
   * stripped and four newlines are put in front. For a body of "hi", a newline and "yo", the
   * result is four newlines, "> hi", a newline, then ">yo". The body must be non-null, since
   * length() is called on it. An empty body yields just the four newlines.
   */
  public String responseMessage() {

	StringBuilder response = new StringBuilder();
	if (missatge.length() > 0) {
	  response.append("> ");
	  for (int cont1 = 0; cont1 < missatge.length(); cont1++) {
		response.append(missatge.charAt(cont1));
		if (missatge.charAt(cont1) == '\n')
		  response.append(">");
	  }
	}
	return "\n\n\n\n" + eliminaHtml(response.toString());

  }

  /**
   * Copies id, nicks, subject, body, dates and status from the argument. The deleted flags,
   * itemType, error text, checked and enableNickReceiver keep this object's values. A null
   * argument throws NullPointerException.
   */
  public void copy(Missatge missatge) {

	id = missatge.id;
	nickSender = missatge.nickSender;
	nickReceiver = missatge.nickReceiver;
	subject = missatge.subject;
	this.missatge = missatge.missatge;
	dataSended = missatge.dataSended;
	dataReaded = missatge.dataReaded;
	status = missatge.status;

  }

  /**
   * Clears the text fields and dates only; id, status, flags and itemType stay.
   */
  public void clear() {

	nickSender = null;
	nickReceiver = null;
	subject = null;
	missatge = null;
	dataSended = null;
	dataReaded = null;

  }

}
