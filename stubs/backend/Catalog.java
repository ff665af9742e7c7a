/*
 * Replacement of the app's backend (not available here): the state of one context (a library
 * such as "apps" or "relatos") and the answer to every action the app sends to /<context>/apis
 * and /<context>/uploadfile. Everything lives in memory and starts from seed.json.
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class Catalog {
	public static final int PAGE_SIZE = 10;
	static final Gson GSON = new GsonBuilder().setDateFormat("dd-MM-yyyy HH:mm:ss").create();

	static class Familia { int id; String familia; boolean visible; }

	static class Usuari {
		String nick, password, email, web, comentari, image;
		int tipusUsuari, sexe;
		boolean eliminat, showEmail, showCookies, statusImage;
		Date dataAlta, dataNaixement, dataUltimLogin;
		Set<String> follows = new LinkedHashSet<>();
		Set<Integer> favorits = new LinkedHashSet<>();
	}

	static class Relat {
		int id, idFamilia = -1, downloads;
		String nick, titol, descripcio, relat, image, youtube, packageName;
		boolean publicat, validat, eliminat, anonim, gransSeries;
		Date dataCreacio, dataPublicacio, dataModificacio;
		Map<String, Integer> vots = new LinkedHashMap<>();
		List<String> denuncies = new ArrayList<>();
	}

	static class Comentari { int id, idRelat; String nick, text; Date data; boolean eliminat; }

	static class Missatge {
		int id, status;
		String nickSender, nickReceiver, subject, missatge;
		Date dataSended, dataReaded;
		boolean senderEliminat, receiverEliminat;
	}

	static class Seed {
		JsonObject params;
		List<Familia> families = new ArrayList<>();
		List<Usuari> usuaris = new ArrayList<>();
		List<Relat> relats = new ArrayList<>();
		List<Comentari> comentaris = new ArrayList<>();
		List<Missatge> missatges = new ArrayList<>();
	}

	/** What one session knows: its user and, per list id, the items of the list being paged. */
	public static class Session {
		String nick;
		final Map<Integer, List<Object>> lists = new HashMap<>();
		final Map<Integer, Integer> listPages = new HashMap<>();
	}

	public final JsonObject params;
	final List<Familia> families;
	final Map<String, Usuari> usuaris = new LinkedHashMap<>();
	final Map<Integer, Relat> relats = new LinkedHashMap<>();
	final List<Comentari> comentaris;
	final List<Missatge> missatges;
	/** Images stored by uploads, by file name. */
	final Map<String, byte[]> images = new HashMap<>();
	final Set<String> loggedNicks;
	private int nextId = 1000;

	public Catalog(String seedJson, Set<String> loggedNicks) {
		Seed seed = GSON.fromJson(seedJson, Seed.class);
		params = seed.params;
		families = seed.families;
		for (Usuari u : seed.usuaris) usuaris.put(u.nick, u);
		for (Relat r : seed.relats) relats.put(r.id, r);
		comentaris = seed.comentaris;
		missatges = seed.missatges;
		this.loggedNicks = loggedNicks;
	}

	// ---------------------------------------------------------------------------------------
	// Rendering
	// ---------------------------------------------------------------------------------------

	private boolean isPublic(Relat r) { return r.publicat && !r.eliminat; }

	/** Public and in a visible family, as the general lists show it. */
	private boolean listed(Relat r) {
		return isPublic(r) && families.stream().anyMatch(f -> f.id == r.idFamilia && f.visible);
	}

	private List<Relat> familyOf(Relat r) {
		return relats.values().stream().filter(x -> x.idFamilia == r.idFamilia && isPublic(x)).collect(Collectors.toList());
	}

	JsonObject relat(Relat r, Usuari viewer, boolean body) {
		JsonObject o = GSON.toJsonTree(r).getAsJsonObject();
		o.remove("vots");
		o.remove("denuncies");
		if (!body) o.remove("relat");
		boolean privileged = viewer != null && (viewer.nick.equals(r.nick) || viewer.tipusUsuari == 2);
		if (r.anonim && !privileged) o.addProperty("nick", "");
		o.addProperty("numVots", r.vots.size());
		o.addProperty("valoracio", r.vots.values().stream().mapToInt(Integer::intValue).average().orElse(0));
		o.addProperty("valoracioPersonal", viewer == null ? 0 : r.vots.getOrDefault(viewer.nick, 0));
		o.addProperty("numDenuncies", r.denuncies.size());
		o.addProperty("numComentaris", comentaris.stream().filter(c -> c.idRelat == r.id && !c.eliminat).count());
		o.addProperty("favorit", viewer != null && viewer.favorits.contains(r.id));
		int prev = -1, next = -1;
		for (Relat x : familyOf(r)) {
			if (x.id < r.id && x.id > prev) prev = x.id;
			if (x.id > r.id && (next == -1 || x.id < next)) next = x.id;
		}
		o.addProperty("prevId", prev);
		o.addProperty("nextId", next);
		return o;
	}

	private List<Relat> relatsOf(String nick) {
		return relats.values().stream().filter(r -> nick.equals(r.nick) && isPublic(r) && !r.anonim).collect(Collectors.toList());
	}

	JsonObject usuari(Usuari u, Usuari viewer) {
		JsonObject o = GSON.toJsonTree(u).getAsJsonObject();
		o.remove("password");
		o.remove("follows");
		o.remove("favorits");
		if (o.get("comentari") == null) o.addProperty("comentari", "");
		List<Relat> own = relatsOf(u.nick);
		o.addProperty("numRelats", own.size());
		int vots = own.stream().mapToInt(r -> r.vots.size()).sum();
		o.addProperty("numVots", vots);
		o.addProperty("valoracio", vots == 0 ? 0 : own.stream().flatMap(r -> r.vots.values().stream()).mapToInt(Integer::intValue).average().orElse(0));
		own.stream().max(Comparator.comparing(r -> r.dataPublicacio)).ifPresent(r -> o.addProperty("ultimRelat", r.titol));
		o.addProperty("followers", usuaris.values().stream().filter(x -> x.follows.contains(u.nick)).count());
		o.addProperty("logged", loggedNicks.contains(u.nick));
		o.addProperty("favorit", viewer != null && viewer.follows.contains(u.nick));
		o.addProperty("edat", edat(u.dataNaixement));
		if (viewer == u) o.addProperty("unreadMessages", missatges.stream().filter(m -> m.nickReceiver.equals(u.nick) && m.status < 2 && !m.receiverEliminat).count());
		return o;
	}

	JsonObject missatge(Missatge m, boolean body) {
		JsonObject o = GSON.toJsonTree(m).getAsJsonObject();
		if (!body) o.remove("missatge");
		return o;
	}

	static int edat(Date naixement) {
		if (naixement == null) return -1;
		Calendar born = Calendar.getInstance(), now = Calendar.getInstance();
		born.setTime(naixement);
		int years = now.get(Calendar.YEAR) - born.get(Calendar.YEAR);
		if (now.get(Calendar.DAY_OF_YEAR) < born.get(Calendar.DAY_OF_YEAR)) years--;
		return years;
	}

	// ---------------------------------------------------------------------------------------
	// Lists and paging
	// ---------------------------------------------------------------------------------------

	private JsonElement render(Object item, Usuari viewer) {
		if (item instanceof Relat) return relat((Relat) item, viewer, false);
		if (item instanceof Usuari) return usuari((Usuari) item, viewer);
		Missatge m = (Missatge) item;
		// The receiver's list delivers the message: sent (0) becomes received (1).
		if (viewer != null && viewer.nick.equals(m.nickReceiver) && m.status == 0) m.status = 1;
		return missatge(m, false);
	}

	/** Keeps the list for nextPage and answers its first page. */
	private void startList(Session session, int idFamilia, List<?> items, Usuari viewer, JsonObject answer) {
		session.lists.put(idFamilia, new ArrayList<>(items));
		session.listPages.put(idFamilia, 0);
		page(session, idFamilia, viewer, answer);
	}

	private void page(Session session, int idFamilia, Usuari viewer, JsonObject answer) {
		List<Object> items = session.lists.getOrDefault(idFamilia, new ArrayList<>());
		int page = session.listPages.getOrDefault(idFamilia, 0);
		session.listPages.put(idFamilia, page + 1);
		JsonArray array = new JsonArray();
		for (int n = page * PAGE_SIZE; n < Math.min(items.size(), (page + 1) * PAGE_SIZE); n++) array.add(render(items.get(n), viewer));
		String key = items.isEmpty() || items.get(0) instanceof Relat ? "relats" : items.get(0) instanceof Usuari ? "usuaris" : "missatges";
		answer.add(key, array);
		answer.addProperty("currentPage", page + 1);
		answer.addProperty("totalPages", (items.size() + PAGE_SIZE - 1) / PAGE_SIZE);
	}

	private List<Relat> relatList(int idFamilia, Usuari user) {
		Predicate<Relat> filter;
		Comparator<Relat> order = Comparator.comparing((Relat r) -> r.dataPublicacio == null ? r.dataCreacio : r.dataPublicacio).reversed();
		switch (idFamilia) {
			case -2: filter = r -> user != null && user.nick.equals(r.nick); break;
			case -3: filter = this::listed; break;
			case -4: filter = this::listed; order = Comparator.comparingDouble((Relat r) -> r.vots.values().stream().mapToInt(Integer::intValue).average().orElse(0)).reversed(); break;
			case -5: filter = this::listed; order = Comparator.comparingInt((Relat r) -> r.downloads).reversed(); break;
			case -6: filter = r -> user != null && user.favorits.contains(r.id) && isPublic(r); break;
			case -7: filter = r -> isPublic(r) && !r.validat; break;
			case -8: filter = r -> !r.publicat && !r.eliminat; break;
			case -9: filter = r -> listed(r) && r.youtube != null && !r.youtube.isEmpty(); break;
			case -10: filter = r -> listed(r) && r.gransSeries; break;
			case -12: filter = r -> r.eliminat; break;
			case -13: filter = r -> !r.eliminat && !r.denuncies.isEmpty(); break;
			default: filter = r -> listed(r) && r.idFamilia == idFamilia; order = Comparator.comparingInt(r -> r.id);
		}
		return relats.values().stream().filter(filter).sorted(order).collect(Collectors.toList());
	}

	private List<Usuari> usuariList(int idFamilia, Usuari user) {
		Predicate<Usuari> autor = u -> !u.eliminat && !relatsOf(u.nick).isEmpty();
		Comparator<Usuari> byAlta = Comparator.comparing((Usuari u) -> u.dataAlta).reversed();
		Comparator<Usuari> order = Comparator.comparing(u -> u.nick.toLowerCase());
		Predicate<Usuari> filter;
		switch (idFamilia) {
			case -50: filter = autor; order = byAlta; break;
			case -51: filter = u -> loggedNicks.contains(u.nick); break;
			case -52: filter = autor; order = Comparator.comparingDouble((Usuari u) -> usuari(u, null).get("valoracio").getAsDouble()).reversed(); break;
			case -53: filter = autor; order = Comparator.comparingInt((Usuari u) -> usuari(u, null).get("followers").getAsInt()).reversed(); break;
			case -54: filter = u -> true; break;
			case -56: filter = u -> u.eliminat; break;
			case -57: filter = u -> u.tipusUsuari == -1 || (u.image != null && !u.statusImage); break;
			case -58: filter = u -> user != null && user.follows.contains(u.nick); break;
			case -59: filter = u -> true; order = byAlta; break;
			default: filter = autor;
		}
		return usuaris.values().stream().filter(filter).sorted(order).collect(Collectors.toList());
	}

	// ---------------------------------------------------------------------------------------
	// Actions
	// ---------------------------------------------------------------------------------------

	private static final Set<String> RELAT_LISTS = Set.of("getRelatosFamilia", "getRelatosNuevos", "getRelatosMasValorados", "getRelatosMasLeidos", "getRelatosPropios",
		"getRelatosFavoritos", "getRelatosEnEdicion", "getRelatosSinValidar", "getRelatosEliminados", "getRelatosDenunciados", "getAudioRelatos", "getGrandesSeries");
	private static final Set<String> USUARI_LISTS = Set.of("getAutoresNuevos", "getLoggedUsuarios", "getAutoresMasValorados", "getAutoresMasSeguidos", "getAllUsuarios",
		"getAllAutores", "getAutoresEliminados", "getAutoresSinValidar", "getAutoresFavoritos", "getUsuariosNuevos");
	private static final Set<Integer> ADMIN_LISTS = Set.of(-7, -8, -12, -13, -54, -56, -57, -59);

	/** Answers one request of a session; p holds the request's parameters. */
	public synchronized JsonObject handle(Session session, Map<String, String> p) {
		JsonObject a = new JsonObject();
		String action = p.getOrDefault("action", "");
		a.addProperty("api", action);
		a.addProperty("result", "OK");
		Usuari user = session.nick == null ? null : usuaris.get(session.nick);
		boolean admin = user != null && user.tipusUsuari == 2;
		String error = null;
		if (RELAT_LISTS.contains(action) || USUARI_LISTS.contains(action)) {
			int idFamilia = integer(p, "idFamilia");
			if (ADMIN_LISTS.contains(idFamilia) && !admin) error = "LOGIN_ERROR";
			else if (RELAT_LISTS.contains(action)) startList(session, idFamilia, relatList(idFamilia, user), user, a);
			else startList(session, idFamilia, usuariList(idFamilia, user), user, a);
			return result(a, error);
		}
		Relat relat = relats.get(p.containsKey("idRelato") ? integer(p, "idRelato") : integer(p, "id"));
		Usuari target = p.get("nick") == null ? null : usuaris.get(p.get("nick"));
		boolean owner = user != null && relat != null && (admin || user.nick.equals(relat.nick));
		switch (action) {
			case "connect":
				a.add("params", params);
				a.add("families", GSON.toJsonTree(families));
				break;
			case "ping":
				break;
			case "login":
				error = login(session, p.get("nick"), p.get("password"));
				if (error == null) a.add("usuari", usuari(usuaris.get(session.nick), usuaris.get(session.nick)));
				break;
			case "directRegister":
				error = register(session, p);
				if (error == null) a.add("usuari", usuari(usuaris.get(session.nick), usuaris.get(session.nick)));
				break;
			case "logout":
				logout(session);
				break;
			case "changeMyProfile":
				if (user == null) error = "LOGIN_ERROR";
				else error = profile(user, p);
				break;
			case "nextPage":
				page(session, integer(p, "idFamilia"), user, a);
				break;
			case "getRelato":
				if (relat == null || (relat.eliminat && !admin && !owner)) error = "RELAT_NOT_FOUND_ERROR";
				else {
					relat.downloads++;
					a.add("relat", relat(relat, user, true));
				}
				break;
			case "getAutor":
				if (target == null) error = "USER_NOT_FOUND_ERROR";
				else {
					a.add("usuari", usuari(target, user));
					startList(session, -15, relatsOf(target.nick), user, a);
				}
				break;
			case "getComentariosRelato":
				if (relat == null) error = "RELAT_NOT_FOUND_ERROR";
				else {
					JsonArray list = new JsonArray();
					for (Comentari c : comentaris) {
						if (c.idRelat == relat.id && (!c.eliminat || admin || (user != null && user.nick.equals(c.nick)))) list.add(GSON.toJsonTree(c));
					}
					a.add("comentaris", list);
				}
				break;
			case "votarRelato":
				if (user == null || user.eliminat || user.tipusUsuari == -1) error = "LOGIN_ERROR";
				else if (relat == null || !isPublic(relat)) error = "RELAT_NOT_FOUND_ERROR";
				else if (p.containsKey("comentari")) {
					Comentari c = new Comentari();
					c.id = nextId++;
					c.idRelat = relat.id;
					c.nick = user.nick;
					c.text = p.get("comentari");
					c.data = new Date();
					comentaris.add(c);
				}
				else {
					int vot = integer(p, "voto");
					if (vot < 1 || vot > 5) error = "REQUEST_ERROR";
					else relat.vots.put(user.nick, vot);
				}
				break;
			case "addFavoritos":
				if (user == null) error = "LOGIN_ERROR";
				else if (relat == null) error = "RELAT_NOT_FOUND_ERROR";
				else if (!user.favorits.remove(relat.id)) user.favorits.add(relat.id);
				break;
			case "addAutorFavoritos":
				if (user == null) error = "LOGIN_ERROR";
				else if (target == null) error = "USER_NOT_FOUND_ERROR";
				else if (!user.follows.remove(target.nick)) user.follows.add(target.nick);
				break;
			case "eliminarComentario":
			case "recuperarComentario":
				Comentari comentari = comentaris.stream().filter(c -> c.id == integer(p, "idComentario")).findFirst().orElse(null);
				if (comentari == null) error = "COMMENT_NOT_FOUND_ERROR";
				else if (user == null || (!admin && !user.nick.equals(comentari.nick))) error = "LOGIN_ERROR";
				else comentari.eliminat = action.equals("eliminarComentario");
				break;
			case "getMensajesRecibidos":
			case "getMensajesEnviados":
				if (user == null) error = "LOGIN_ERROR";
				else {
					boolean in = action.equals("getMensajesRecibidos");
					List<Missatge> list = missatges.stream().filter(m -> user.nick.equals(in ? m.nickReceiver : m.nickSender))
						.sorted(Comparator.comparing((Missatge m) -> m.dataSended).reversed()).collect(Collectors.toList());
					startList(session, in ? -100 : -101, list, user, a);
				}
				break;
			case "getMensaje":
				Missatge missatge = missatges.stream().filter(m -> m.id == integer(p, "id")).findFirst().orElse(null);
				if (user == null || missatge == null || (!user.nick.equals(missatge.nickReceiver) && !user.nick.equals(missatge.nickSender))) error = "MESSAGE_NOT_FOUND_ERROR";
				else {
					if (user.nick.equals(missatge.nickReceiver) && missatge.status < 2) {
						missatge.status = 2;
						missatge.dataReaded = new Date();
					}
					a.add("missatge", missatge(missatge, true));
				}
				break;
			case "enviarMensaje":
				Usuari receiver = usuaris.get(p.get("nickReceiver"));
				if (user == null || user.eliminat) error = "LOGIN_ERROR";
				else if (receiver == null) error = "USER_NOT_FOUND_ERROR";
				else if (user.tipusUsuari == -1 && receiver.tipusUsuari != 2) error = "LOGIN_ERROR";
				else {
					Missatge m = new Missatge();
					m.id = nextId++;
					m.nickSender = user.nick;
					m.nickReceiver = receiver.nick;
					m.subject = p.getOrDefault("subject", "");
					m.missatge = p.get("missatge");
					m.dataSended = new Date();
					missatges.add(m);
				}
				break;
			case "eliminarMensajes":
			case "recuperarMensajes":
				if (user == null) error = "LOGIN_ERROR";
				else for (String id : p.getOrDefault("list", "").split(",")) {
					for (Missatge m : missatges) {
						if (!String.valueOf(m.id).equals(id.trim())) continue;
						boolean deleted = action.equals("eliminarMensajes");
						if (integer(p, "status") == 1 && user.nick.equals(m.nickReceiver)) m.receiverEliminat = deleted;
						if (integer(p, "status") == 0 && user.nick.equals(m.nickSender)) m.senderEliminat = deleted;
					}
				}
				break;
			case "crearRelato":
			case "editarRelato":
				boolean crear = action.equals("crearRelato");
				if (user == null || user.eliminat || user.tipusUsuari == -1 || (!crear && !owner)) error = "LOGIN_ERROR";
				else if (!crear && relat == null) error = "RELAT_NOT_FOUND_ERROR";
				else if (duplicated(p.get("titulo"), crear ? -1 : relat.id)) error = "RELAT_DUPLICATED_ERROR";
				else {
					if (crear) {
						relat = new Relat();
						relat.id = nextId++;
						relat.nick = user.nick;
						relat.dataCreacio = new Date();
						relats.put(relat.id, relat);
					}
					relat.titol = p.get("titulo");
					relat.descripcio = p.getOrDefault("descripcion", "");
					relat.relat = p.get("relato");
					relat.youtube = p.getOrDefault("youtube", "");
					relat.packageName = p.getOrDefault("packageName", "");
					relat.idFamilia = integer(p, "familia");
					relat.anonim = bool(p, "anonim");
					relat.gransSeries = bool(p, "grandesSeries");
					relat.dataModificacio = new Date();
					a.add("relat", relat(relat, user, true));
				}
				break;
			case "publicarRelato":
			case "despublicarRelato":
			case "eliminarRelato":
			case "recuperarRelato":
			case "validaRelato":
				boolean vip = user != null && user.tipusUsuari >= 1;
				if (relat == null) error = "RELAT_NOT_FOUND_ERROR";
				else if (action.equals("publicarRelato") && owner) {
					relat.publicat = true;
					relat.validat = relat.validat || vip;
					relat.dataPublicacio = new Date();
				}
				else if (action.equals("despublicarRelato") && owner) relat.publicat = false;
				else if (action.equals("eliminarRelato") && (owner || (vip && !relat.validat))) relat.eliminat = true;
				else if (action.equals("recuperarRelato") && admin) relat.eliminat = false;
				else if (action.equals("validaRelato") && (admin || (vip && relat.denuncies.isEmpty()))) {
					relat.validat = true;
					relat.denuncies.clear();
				}
				else error = "LOGIN_ERROR";
				if (error == null) a.add("relat", relat(relat, user, true));
				break;
			case "denunciarRelato":
				if (relat == null) error = "RELAT_NOT_FOUND_ERROR";
				else {
					String reasons = "";
					for (String reason : new String[] {"plagio", "calidad", "contenido", "otras"}) if (bool(p, reason)) reasons += reason + " ";
					relat.denuncies.add((user == null ? "" : user.nick) + ": " + reasons + "- " + p.get("comentarios"));
				}
				break;
			case "clearRelatImage":
				if (!owner) error = "LOGIN_ERROR";
				else relat.image = null;
				break;
			case "expulsarUsuario":
			case "restaurarUsuario":
			case "validarUsuario":
			case "validaFotoPerfil":
			case "rebutjaFotoPerfil":
			case "changeAutorProfile":
			case "borrarRelatosAutor":
				if (!admin) error = "LOGIN_ERROR";
				else if (target == null) error = "USER_NOT_FOUND_ERROR";
				else if (action.equals("expulsarUsuario") && target == user) error = "DELETE_USER_ERROR";
				else {
					error = moderate(action, target, p);
					if (action.equals("borrarRelatosAutor")) startList(session, -15, relatsOf(target.nick), user, a);
					a.add("usuari", usuari(target, user));
				}
				break;
			case "clearProfileImage":
				if (user == null) error = "LOGIN_ERROR";
				else {
					user.image = null;
					user.statusImage = false;
				}
				break;
			case "search":
				search(session, p.getOrDefault("search", ""), user, a);
				break;
			default:
				error = "REQUEST_ERROR";
		}
		return result(a, error);
	}

	private static JsonObject result(JsonObject a, String error) {
		if (error != null) {
			JsonObject e = new JsonObject();
			e.addProperty("api", a.get("api").getAsString());
			e.addProperty("result", error);
			return e;
		}
		return a;
	}

	private String login(Session session, String nick, String password) {
		Usuari u = nick == null ? null : usuaris.get(nick);
		if (u == null) return "USER_NOT_FOUND_ERROR";
		String given = password == null ? "" : password.substring(0, Math.min(20, password.length()));
		if (!u.password.equals(given)) return "AUTHENTICATION_ERROR";
		logout(session);
		session.nick = u.nick;
		loggedNicks.add(u.nick);
		u.dataUltimLogin = new Date();
		return null;
	}

	private void logout(Session session) {
		if (session.nick != null) loggedNicks.remove(session.nick);
		session.nick = null;
	}

	private String register(Session session, Map<String, String> p) {
		String nick = p.getOrDefault("nick", ""), email = p.getOrDefault("email", ""), password = p.getOrDefault("password", "");
		if (nick.length() < 6 || nick.length() > 16 || usuaris.containsKey(nick)) return "NICK_ERROR";
		if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") || usuaris.values().stream().anyMatch(u -> email.equalsIgnoreCase(u.email))) return "EMAIL_ERROR";
		if (password.length() < 6 || password.length() > 20 || !password.equals(p.get("verify"))) return "AUTHENTICATION_ERROR";
		Date naixement = date(p);
		int edat = edat(naixement);
		if (edat < params.get("minAge").getAsInt() || edat >= 100) return "AGE_ERROR";
		Usuari u = new Usuari();
		u.nick = nick;
		u.email = email;
		u.password = password;
		u.sexe = integer(p, "sexe");
		u.dataNaixement = naixement;
		u.dataAlta = new Date();
		u.tipusUsuari = -1;
		usuaris.put(nick, u);
		return login(session, nick, password);
	}

	private String profile(Usuari u, Map<String, String> p) {
		Date naixement = date(p);
		if (naixement != null && (edat(naixement) < params.get("minAge").getAsInt() || edat(naixement) >= 100)) return "AGE_ERROR";
		u.dataNaixement = naixement;
		u.showCookies = bool(p, "cookies");
		u.showEmail = bool(p, "showEmail");
		u.comentari = p.get("comentari");
		u.web = p.get("web");
		u.sexe = integer(p, "sexe");
		return null;
	}

	private String moderate(String action, Usuari target, Map<String, String> p) {
		switch (action) {
			case "expulsarUsuario": target.eliminat = true; break;
			case "restaurarUsuario": target.eliminat = false; break;
			case "validarUsuario": if (target.tipusUsuari == -1) target.tipusUsuari = 0; break;
			case "validaFotoPerfil": target.statusImage = true; break;
			case "rebutjaFotoPerfil": target.image = null; target.statusImage = false; break;
			case "borrarRelatosAutor": for (Relat r : relats.values()) if (target.nick.equals(r.nick)) r.eliminat = true; break;
			default:
				int tipus = integer(p, "tipus");
				if (tipus < -1 || tipus > 2) return "REQUEST_ERROR";
				target.tipusUsuari = tipus;
				return profile(target, p);
		}
		return null;
	}

	private void search(Session session, String text, Usuari user, JsonObject a) {
		if (text.startsWith("@")) {
			String nick = text.substring(1).toLowerCase();
			List<Usuari> found = usuaris.values().stream().filter(u -> u.nick.toLowerCase().contains(nick)).collect(Collectors.toList());
			List<Usuari> exact = found.stream().filter(u -> u.nick.equalsIgnoreCase(nick)).collect(Collectors.toList());
			if (exact.size() == 1) a.add("usuari", usuari(exact.get(0), user));
			else startList(session, -60, found, user, a);
		}
		else {
			String title = text.toLowerCase();
			List<Relat> found = relats.values().stream().filter(r -> isPublic(r) && r.titol.toLowerCase().contains(title)).collect(Collectors.toList());
			List<Relat> exact = found.stream().filter(r -> r.titol.equalsIgnoreCase(title)).collect(Collectors.toList());
			if (exact.size() == 1) a.add("relat", relat(exact.get(0), user, true));
			else startList(session, -14, found, user, a);
		}
	}

	private boolean duplicated(String titol, int id) {
		return titol == null || relats.values().stream().anyMatch(r -> r.id != id && !r.eliminat && titol.equalsIgnoreCase(r.titol));
	}

	/** Stores an uploaded image under a new name and answers the relat or the user it now belongs to. */
	public synchronized JsonObject upload(Session session, Map<String, String> p, byte[] image) {
		JsonObject a = new JsonObject();
		a.addProperty("api", p.get("action"));
		a.addProperty("result", "OK");
		Usuari user = session.nick == null ? null : usuaris.get(session.nick);
		String name = "img" + (nextId++) + "_" + System.currentTimeMillis() + ".jpg";
		if ("image".equals(p.get("action"))) {
			Relat relat = relats.get(integer(p, "id"));
			if (user == null || relat == null || (user.tipusUsuari != 2 && !user.nick.equals(relat.nick))) return result(a, "LOGIN_ERROR");
			relat.image = name;
			a.add("relat", relat(relat, user, true));
		}
		else {
			if (user == null || image == null) return result(a, "LOGIN_ERROR");
			user.image = name;
			user.statusImage = false;
			a.add("usuari", usuari(user, user));
		}
		images.put(name, image);
		return a;
	}

	/** The bytes of a stored image, or null. */
	public byte[] image(String name) {
		return images.get(name);
	}

	private static int integer(Map<String, String> p, String key) {
		try {
			return Integer.parseInt(p.get(key));
		}
		catch (NumberFormatException e) {
			return -1;
		}
	}

	private static boolean bool(Map<String, String> p, String key) {
		return "true".equals(p.get(key));
	}

	/** The date of the params dia, mes (0-11) and any; 1900-01-01 or none means no date. */
	private static Date date(Map<String, String> p) {
		if (!p.containsKey("any") || integer(p, "any") <= 1900) return null;
		try {
			return new SimpleDateFormat("d-M-yyyy").parse(integer(p, "dia") + "-" + (integer(p, "mes") + 1) + "-" + integer(p, "any"));
		}
		catch (ParseException e) {
			return null;
		}
	}
}
