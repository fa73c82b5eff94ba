/*
 * A replacement for the campus server, written for this project (not the product's server).
 * In-memory state seeded from stubs/campus-data.json, and every API answer computed from that
 * state and the request: OAuth 1 tokens issued and checked, passwords, guest users, per-user
 * notice read flags and category flags, lessons by time of day, and the attendance, comment and
 * clicker records that come back in the lesson history. Two changes the campus staff make on their
 * side (a notice's display period, a deleted notice category) can be applied while it runs.
 */
package campusstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

class CampusState {

    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final SecureRandom RANDOM = new SecureRandom();

    private final JsonObject seed;
    private final Map<String, JsonObject> users = new LinkedHashMap<>();
    /** request token -> {secret, verifier, userId} */
    private final Map<String, String[]> requestTokens = new HashMap<>();
    /** access token -> user id */
    private final Map<String, String> accessTokens = new HashMap<>();
    /** user id -> category code -> receivedFlg */
    private final Map<String, Map<Integer, Integer>> categoryFlags = new HashMap<>();
    /** user id -> ids of notices read */
    private final Map<String, Set<Integer>> readNotices = new HashMap<>();
    /** user id -> notice id -> when that user read it */
    private final Map<String, Map<Integer, String>> readTimes = new HashMap<>();
    /** notice id -> when the staff last changed it */
    private final Map<Integer, String> noticeEdits = new HashMap<>();
    /** sent attendance/comment/clicker records: userId, actionTypeCd, lessonId, beaconId, actionDate, comment, questionNo, answer */
    private final List<JsonObject> history = new ArrayList<>();

    private CampusState(JsonObject seed) {
        this.seed = seed;
        for (JsonElement u : seed.getAsJsonArray("users")) {
            users.put(str(u, "id"), u.getAsJsonObject().deepCopy());
        }
        for (JsonElement h : seed.getAsJsonArray("history")) {
            history.add(h.getAsJsonObject().deepCopy());
        }
    }

    static CampusState load(Path file) throws IOException {
        String text = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
        return new CampusState(JsonParser.parseString(text).getAsJsonObject());
    }

    synchronized JsonObject dispatch(String method, String path, Map<String, String> p, Map<String, String> oauth) {
        // Only the consumer key is compared here, and the access token further down is only looked
        // up. In this stub oauth_signature, oauth_timestamp and oauth_nonce are never checked,
        // unlike an OAuth 1 server, which verifies each request's signature with the consumer and
        // token secrets.
        if (!str(seed, "consumerKey").equals(oauth.get("oauth_consumer_key"))) {
            return error("C0000-06", "アプリの認証に失敗しました。");
        }
        String call = method + " " + path;
        switch (call) {
            case "GET /api/oauth/app-auth": return appAuth();
            case "POST /api/oauth/login": return login(p, oauth, false);
            case "POST /api/guest-user/create": return login(p, oauth, true);
            case "GET /api/oauth/access-token": return accessToken(p, oauth);
            default: break;
        }
        String token = oauth.get("oauth_token");
        String userId = token == null ? null : accessTokens.get(token);
        if (userId == null) {
            return error("C0000-06", "認証の有効期限が切れました。再度ログインしてください。");
        }
        JsonObject user = users.get(userId);
        switch (call) {
            case "POST /api/oauth/logout": accessTokens.remove(token); return ok(new JsonObject());
            case "POST /api/oauth/change-password": return changePassword(user, p);
            case "POST /api/beacon/list": return beaconList(p);
            case "POST /api/classroom/list": return classroomList();
            case "POST /api/campus/list": return campusList();
            case "POST /api/lesson-history/list": return lessonHistory(userId);
            case "POST /api/notice/category/list": return noticeCategoryList(userId);
            case "POST /api/notice/category/send": return noticeCategorySend(userId, p);
            case "POST /api/menu/list": return linkMenu(user, p);
            case "POST /api/notice/icon": return noticeIcons(p);
            case "POST /api/notice/list": return noticeList(userId, p);
            case "POST /api/notice/read/send": return noticeRead(userId, p);
            case "POST /api/beacon-received": return beaconReceived(userId, p);
            case "POST /api/attendance/send": return sendAction(userId, p, "C01");
            case "POST /api/comment/send": return sendAction(userId, p, "C03");
            case "POST /api/clicker/send": return sendAction(userId, p, "C02");
            default: return error("C0000-99", "API がありません: " + call);
        }
    }

    // ---- OAuth 1 -------------------------------------------------------------------------------

    /** A9907: a new request token for the consumer. */
    private JsonObject appAuth() {
        String token = newToken();
        String secret = newToken();
        requestTokens.put(token, new String[]{secret, null, null});
        JsonObject r = new JsonObject();
        r.addProperty("oauthToken", token);
        r.addProperty("oauthTokenSecret", secret);
        return ok(r);
    }

    /** A9905 login / A9909 guest user creation: both bind the request token to a user and give a verifier. */
    private JsonObject login(Map<String, String> p, Map<String, String> oauth, boolean guest) {
        String requestToken = p.containsKey("oauth_token") ? p.get("oauth_token") : oauth.get("oauth_token");
        String[] pending = requestToken == null ? null : requestTokens.get(requestToken);
        if (pending == null) {
            return error("C0000-06", "リクエストトークンが無効です。");
        }
        String id = param(p, "id");
        String password = param(p, "password");
        if (id.isEmpty()) {
            return error("C0000-02", "IDを入力してください。");
        }
        if (password.isEmpty()) {
            return error("C0000-02", "パスワードを入力してください。");
        }
        if (param(p, "device_model").isEmpty() || param(p, "os_version").isEmpty()) {
            return error("C0000-02", "端末情報が送信されていません。");
        }
        JsonObject user = users.get(id);
        if (guest) {
            if (!id.matches("[A-Za-z0-9._@-]{4,64}") || password.length() < 4) {
                return error("A9909-02", "IDは4文字以上の半角英数字、パスワードは4文字以上で入力してください。");
            }
            if (user != null) {
                return error("A9909-01", "このIDは既に登録されています。");
            }
            user = new JsonObject();
            user.addProperty("id", id);
            user.addProperty("password", password);
            user.addProperty("group", str(seed, "guestUserGroup"));
            user.addProperty("name", "");
            users.put(id, user);
        } else if (user == null || !str(user, "password").equals(password)) {
            return error("A9905-01", "IDまたはパスワードが正しくありません。");
        }
        pending[1] = newToken();
        pending[2] = id;
        JsonObject r = new JsonObject();
        r.addProperty("oauthVerifier", pending[1]);
        r.addProperty("userGroup", str(user, "group"));
        if (!guest) {
            r.addProperty("userName", str(user, "name"));
        }
        return ok(r);
    }

    /** A9908: the verified request token (signing the call) is exchanged for an access token. */
    private JsonObject accessToken(Map<String, String> p, Map<String, String> oauth) {
        String requestToken = oauth.get("oauth_token");
        String[] pending = requestToken == null ? null : requestTokens.get(requestToken);
        String queryToken = param(p, "oauth_token");
        if (pending == null || pending[1] == null || !pending[1].equals(param(p, "oauth_verifier"))
                || (!queryToken.isEmpty() && !queryToken.equals(requestToken))) {
            return error("C0000-06", "トークンまたは検証コードが無効です。");
        }
        requestTokens.remove(requestToken);
        String token = newToken();
        accessTokens.put(token, pending[2]);
        JsonObject r = new JsonObject();
        r.addProperty("oauthToken", token);
        // The access token secret given out here is not stored, so no later call is checked
        // against it in this stub, whereas an OAuth 1 server keeps it to verify signed requests.
        r.addProperty("oauthTokenSecret", newToken());
        return ok(r);
    }

    /** A9910 */
    private JsonObject changePassword(JsonObject user, Map<String, String> p) {
        String oldPassword = param(p, "old_password");
        String newPassword = param(p, "new_password");
        if (oldPassword.isEmpty() || newPassword.isEmpty()) {
            return error("C0000-02", "パスワードを入力してください。");
        }
        if (!str(user, "password").equals(oldPassword)) {
            return error("C0000-02", "現在のパスワードが正しくありません。");
        }
        if (newPassword.length() < 4) {
            return error("C0000-02", "新しいパスワードは4文字以上で入力してください。");
        }
        user.addProperty("password", newPassword);
        return ok(new JsonObject());
    }

    // ---- master data ---------------------------------------------------------------------------

    /** A9903: beacons changed after update_date (all without it). */
    private JsonObject beaconList(Map<String, String> p) {
        String since = param(p, "update_date");
        JsonArray list = new JsonArray();
        for (JsonElement e : seed.getAsJsonArray("beacons")) {
            if (since.isEmpty() || str(e, "updateDate").compareTo(since) > 0) {
                list.add(pick(e, "id", "uuid", "major", "minor", "measuredPower", "deleteFlg"));
            }
        }
        JsonObject r = new JsonObject();
        r.add("list", list);
        return ok(r);
    }

    /** A0305 */
    private JsonObject classroomList() {
        JsonArray list = new JsonArray();
        for (JsonElement e : seed.getAsJsonArray("classrooms")) {
            JsonObject c = pick(e, "beaconId", "buildingName", "classroomName");
            c.addProperty("campusName", campusName(e));
            list.add(c);
        }
        JsonObject r = new JsonObject();
        r.add("classroom", list);
        return ok(r);
    }

    /** A9904 */
    private JsonObject campusList() {
        JsonArray list = new JsonArray();
        for (JsonElement e : seed.getAsJsonArray("campuses")) {
            list.add(pick(e, "code", "name", "sortNo"));
        }
        JsonObject r = new JsonObject();
        r.add("campus", list);
        return ok(r);
    }

    /** A9902: menu entries for user_group (the user's own group when not sent), by sortNo. */
    private JsonObject linkMenu(JsonObject user, Map<String, String> p) {
        String group = param(p, "user_group").isEmpty() ? str(user, "group") : param(p, "user_group");
        List<JsonObject> entries = new ArrayList<>();
        for (JsonElement e : seed.getAsJsonArray("linkMenu")) {
            for (JsonElement g : e.getAsJsonObject().getAsJsonArray("groups")) {
                if (g.getAsString().equals(group)) {
                    entries.add(pick(e, "code", "title", "image", "linkUrl", "sortNo"));
                }
            }
        }
        entries.sort((a, b) -> Integer.compare(a.get("sortNo").getAsInt(), b.get("sortNo").getAsInt()));
        JsonArray list = new JsonArray();
        entries.forEach(list::add);
        JsonObject r = new JsonObject();
        r.add("list", list);
        return ok(r);
    }

    /** A0105: the full icon set when any icon changed after last_time_date (or none was sent), else empty. */
    private JsonObject noticeIcons(Map<String, String> p) {
        String since = param(p, "last_time_date");
        boolean changed = since.isEmpty();
        for (JsonElement e : seed.getAsJsonArray("noticeIcons")) {
            changed |= str(e, "updateDate").compareTo(since) > 0;
        }
        JsonArray list = new JsonArray();
        if (changed) {
            for (JsonElement e : seed.getAsJsonArray("noticeIcons")) {
                list.add(pick(e, "code", "image"));
            }
        }
        JsonObject r = new JsonObject();
        r.add("list", list);
        return ok(r);
    }

    // ---- notices -------------------------------------------------------------------------------

    private Map<Integer, Integer> flagsOf(String userId) {
        Map<Integer, Integer> flags = categoryFlags.get(userId);
        if (flags == null) {
            flags = new HashMap<>();
            for (JsonElement c : seed.getAsJsonArray("noticeCategories")) {
                flags.put(c.getAsJsonObject().get("code").getAsInt(), c.getAsJsonObject().get("receivedFlg").getAsInt());
            }
            categoryFlags.put(userId, flags);
        }
        return flags;
    }

    private Set<Integer> readOf(String userId) {
        Set<Integer> read = readNotices.get(userId);
        if (read == null) {
            read = new HashSet<>();
            readNotices.put(userId, read);
        }
        return read;
    }

    /** A0102 */
    private JsonObject noticeCategoryList(String userId) {
        JsonArray list = new JsonArray();
        for (JsonElement e : seed.getAsJsonArray("noticeCategories")) {
            JsonObject c = pick(e, "code", "name", "requiredFlg", "sortNo");
            c.addProperty("receivedFlg", flagsOf(userId).get(c.get("code").getAsInt()));
            list.add(c);
        }
        JsonObject r = new JsonObject();
        r.add("noticeCategory", list);
        return ok(r);
    }

    /** A0103 */
    private JsonObject noticeCategorySend(String userId, Map<String, String> p) {
        JsonObject category = null;
        for (JsonElement e : seed.getAsJsonArray("noticeCategories")) {
            if (str(e, "code").equals(param(p, "category_code"))) {
                category = e.getAsJsonObject();
            }
        }
        if (category == null) {
            return error("A0103-02", "お知らせカテゴリが存在しません。");
        }
        String flg = param(p, "received_flg");
        if (!flg.equals("0") && !flg.equals("1")) {
            return error("C0000-02", "受信設定の値が不正です。");
        }
        if (flg.equals("0") && category.get("requiredFlg").getAsInt() == 1) {
            return error("A0103-01", "このカテゴリは受信を停止できません。");
        }
        flagsOf(userId).put(category.get("code").getAsInt(), Integer.parseInt(flg));
        JsonObject r = new JsonObject();
        r.add("categoryCode", category.get("code"));
        return ok(r);
    }

    /**
     * A0101: notices received after last_time_date (all without it), and those read by this user
     * or changed by the staff since then, with this user's read flag.
     */
    private JsonObject noticeList(String userId, Map<String, String> p) {
        String since = param(p, "last_time_date");
        JsonArray list = new JsonArray();
        Map<Integer, String> read = readTimes.computeIfAbsent(userId, k -> new HashMap<>());
        for (JsonElement e : seed.getAsJsonArray("notices")) {
            int id = e.getAsJsonObject().get("id").getAsInt();
            if (since.isEmpty() || str(e, "receivedDate").compareTo(since) > 0
                    || read.getOrDefault(id, "").compareTo(since) >= 0 || noticeEdits.getOrDefault(id, "").compareTo(since) >= 0) {
                JsonObject n = pick(e, "id", "receivedDate", "appDisplayLimitDate", "content", "linkTitle", "linkUrl", "iconCode");
                n.addProperty("categoryName", categoryName(e.getAsJsonObject().get("categoryCode").getAsInt()));
                n.addProperty("readFlg", readOf(userId).contains(n.get("id").getAsInt()) ? 1 : 0);
                list.add(n);
            }
        }
        JsonObject r = new JsonObject();
        r.add("notice", list);
        r.addProperty("getDate", LocalDateTime.now().format(DATE_TIME));
        return ok(r);
    }

    /** A0104: notice_id is a comma list; known ids become read for this user. */
    private JsonObject noticeRead(String userId, Map<String, String> p) {
        if (param(p, "notice_id").isEmpty()) {
            return error("C0000-02", "お知らせIDがありません。");
        }
        for (String id : param(p, "notice_id").split(",")) {
            for (JsonElement e : seed.getAsJsonArray("notices")) {
                if (str(e, "id").equals(id.trim())) {
                    readOf(userId).add(e.getAsJsonObject().get("id").getAsInt());
                    readTimes.computeIfAbsent(userId, k -> new HashMap<>())
                            .put(e.getAsJsonObject().get("id").getAsInt(), LocalDateTime.now().format(DATE_TIME));
                }
            }
        }
        return ok(new JsonObject());
    }

    /** The staff change a notice's display limit; the notice counts as changed from now. */
    synchronized void setNoticeDisplayLimit(int noticeId, String limitDate) {
        JsonObject notice = find("notices", "id", String.valueOf(noticeId));
        notice.addProperty("appDisplayLimitDate", limitDate);
        noticeEdits.put(noticeId, LocalDateTime.now().format(DATE_TIME));
    }

    /** The staff delete a notice category. */
    synchronized void removeNoticeCategory(int code) {
        seed.getAsJsonArray("noticeCategories").remove(find("noticeCategories", "code", String.valueOf(code)));
    }

    private String categoryName(int code) {
        for (JsonElement c : seed.getAsJsonArray("noticeCategories")) {
            if (c.getAsJsonObject().get("code").getAsInt() == code) {
                return str(c, "name");
            }
        }
        return "";
    }

    // ---- lessons -------------------------------------------------------------------------------

    /**
     * A9901: with lesson_flg 1 the lesson running now in the beacon's classroom (an empty lessonId
     * when none), with notice_flg 1 the user's unread, unexpired notices of received categories.
     */
    private JsonObject beaconReceived(String userId, Map<String, String> p) {
        JsonObject beacon = find("beacons", "id", param(p, "beacon_id"));
        if (beacon == null) {
            return error("C0000-02", "ビーコンが登録されていません。");
        }
        JsonObject r = new JsonObject();
        if (param(p, "lesson_flg").equals("1")) {
            String now = LocalDateTime.now().format(DATE_TIME).substring(11);
            JsonObject running = null;
            for (JsonElement e : seed.getAsJsonArray("lessons")) {
                if (str(e, "beaconId").equals(str(beacon, "id")) && between(now, str(e, "start"), str(e, "end"))) {
                    running = e.getAsJsonObject();
                }
            }
            r.add("lessonInfo", lessonDetail(running));
        }
        JsonArray notices = new JsonArray();
        if (param(p, "notice_flg").equals("1")) {
            String today = LocalDate.now().toString();
            for (JsonElement e : seed.getAsJsonArray("notices")) {
                JsonObject n = e.getAsJsonObject();
                if (!readOf(userId).contains(n.get("id").getAsInt())
                        && Integer.valueOf(1).equals(flagsOf(userId).get(n.get("categoryCode").getAsInt()))
                        && str(n, "appDisplayLimitDate").compareTo(today) >= 0) {
                    JsonObject d = pick(n, "id", "content");
                    d.addProperty("url", str(n, "linkUrl"));
                    notices.add(d);
                }
            }
        }
        r.add("notice", notices);
        return ok(r);
    }

    private JsonObject lessonDetail(JsonObject lesson) {
        JsonObject d = new JsonObject();
        JsonArray clickers = new JsonArray();
        if (lesson == null) {
            d.addProperty("lessonId", "");
            for (String key : new String[]{"startDate", "endDate", "courseName", "teacherName", "attendanceStartDate",
                    "attendanceEndDate", "beLateStartDate", "beLateEndDate", "commentStartDate", "commentEndDate"}) {
                d.addProperty(key, "");
            }
            d.add("clickerDetail", clickers);
            return d;
        }
        String today = LocalDate.now().toString() + " ";
        d.add("lessonId", lesson.get("lessonId"));
        d.addProperty("startDate", today + str(lesson, "start"));
        d.addProperty("endDate", today + str(lesson, "end"));
        d.addProperty("courseName", str(lesson, "courseName"));
        d.add("lessonNumber", lesson.get("lessonNumber"));
        d.addProperty("teacherName", str(lesson, "teacherName"));
        for (String window : new String[]{"attendance", "beLate", "comment"}) {
            JsonElement w = lesson.get(window);
            boolean set = w != null && w.isJsonArray();
            d.addProperty(window + "StartDate", set ? today + w.getAsJsonArray().get(0).getAsString() : "");
            d.addProperty(window + "EndDate", set ? today + w.getAsJsonArray().get(1).getAsString() : "");
        }
        for (JsonElement c : lesson.getAsJsonArray("clicker")) {
            JsonObject q = pick(c, "questionNo", "answerCount");
            q.addProperty("startDate", today + str(c, "start"));
            q.addProperty("endDate", today + str(c, "end"));
            clickers.add(q);
        }
        d.add("clickerDetail", clickers);
        return d;
    }

    /**
     * A0301 (C01), A0302 (C03), A0303 (C02): checked against the lesson at action_date, then recorded.
     * Comments outside the comment window are taken (the app reports them as sent outside it).
     */
    private JsonObject sendAction(String userId, Map<String, String> p, String type) {
        JsonObject lesson = find("lessons", "lessonId", param(p, "lesson_id"));
        if (lesson == null && param(p, "lesson_id").isEmpty() && !type.equals("C02")
                && find("beacons", "id", param(p, "beacon_id")) != null) {
            // the app also sends attendance and comments where no lesson runs (its result screens
            // then say so): they are recorded against the beacon alone
            lesson = new JsonObject();
            lesson.addProperty("lessonId", "");
            lesson.addProperty("beaconId", param(p, "beacon_id"));
            lesson.addProperty("start", "00:00:00");
            lesson.addProperty("end", "23:59:59");
        }
        if (lesson == null) {
            return error("C0000-02", "授業が見つかりません。");
        }
        if (!str(lesson, "beaconId").equals(param(p, "beacon_id"))) {
            return error("C0000-02", "この教室の授業ではありません。");
        }
        LocalDateTime at;
        try {
            at = LocalDateTime.parse(param(p, "action_date"), DATE_TIME);
        } catch (DateTimeParseException e) {
            return error("C0000-02", "操作日時が正しくありません。");
        }
        String time = at.format(DATE_TIME).substring(11);
        String day = at.format(DATE_TIME).substring(0, 10);
        String comment = "";
        String questionNo = "";
        String answer = "";
        if (type.equals("C01")) {
            if (!between(time, str(lesson, "start"), str(lesson, "end"))) {
                return error("C0000-02", "出欠の受付時間外です。");
            }
            if (sent(userId, type, lesson, day, null)) {
                return error("C0000-01", "出欠は登録済みです。");
            }
        } else if (type.equals("C03")) {
            comment = param(p, "comment");
            if (comment.trim().isEmpty()) {
                return error("C0000-02", "コメントを入力してください。");
            }
            if (sent(userId, type, lesson, day, null)) {
                return error("C0000-02", "コメントは送信済みです。");
            }
        } else {
            questionNo = param(p, "question_no");
            answer = param(p, "answer");
            JsonObject question = null;
            for (JsonElement c : lesson.getAsJsonArray("clicker")) {
                if (str(c, "questionNo").equals(questionNo)) {
                    question = c.getAsJsonObject();
                }
            }
            if (question == null) {
                return error("C0000-02", "質問が見つかりません。");
            }
            if (!answer.matches("[0-9]{1,3}") || Integer.parseInt(answer) < 1 || Integer.parseInt(answer) > question.get("answerCount").getAsInt()) {
                return error("C0000-02", "回答を選択してください。");
            }
            if (!between(time, str(question, "start"), str(question, "end"))) {
                return error("C0000-02", "クリッカーの回答時間外です。");
            }
            if (sent(userId, type, lesson, day, questionNo)) {
                return error("C0000-01", "この質問には回答済みです。");
            }
        }
        JsonObject record = new JsonObject();
        record.addProperty("userId", userId);
        record.addProperty("actionTypeCd", type);
        record.add("lessonId", lesson.get("lessonId"));
        record.add("beaconId", lesson.get("beaconId"));
        record.addProperty("actionDate", at.format(DATE_TIME));
        record.addProperty("comment", comment);
        record.addProperty("questionNo", questionNo);
        record.addProperty("answer", answer);
        history.add(record);
        return ok(new JsonObject());
    }

    private boolean sent(String userId, String type, JsonObject lesson, String day, String questionNo) {
        for (JsonObject h : history) {
            if (str(h, "userId").equals(userId) && str(h, "actionTypeCd").equals(type)
                    && str(h, "lessonId").equals(str(lesson, "lessonId")) && str(h, "actionDate").startsWith(day)
                    && (questionNo == null || str(h, "questionNo").equals(questionNo))) {
                return true;
            }
        }
        return false;
    }

    /** A0304: this user's records, newest first, with classroom and lesson names. */
    private JsonObject lessonHistory(String userId) {
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject h : history) {
            if (!str(h, "userId").equals(userId)) {
                continue;
            }
            JsonObject lesson = find("lessons", "lessonId", str(h, "lessonId"));
            JsonObject classroom = find("classrooms", "beaconId", str(h, "beaconId"));
            JsonObject row = pick(h, "actionTypeCd", "lessonId", "actionDate", "comment", "questionNo", "answer", "beaconId");
            row.addProperty("campusName", classroom == null ? "" : campusName(classroom));
            row.addProperty("buildingName", classroom == null ? "" : str(classroom, "buildingName"));
            row.addProperty("classroomName", classroom == null ? "" : str(classroom, "classroomName"));
            row.addProperty("courseName", lesson == null ? "" : str(lesson, "courseName"));
            row.addProperty("lessonNumber", lesson == null ? "" : str(lesson, "lessonNumber"));
            row.addProperty("teacherName", lesson == null ? "" : str(lesson, "teacherName"));
            rows.add(row);
        }
        rows.sort((a, b) -> str(b, "actionDate").compareTo(str(a, "actionDate")));
        JsonArray list = new JsonArray();
        rows.forEach(list::add);
        JsonObject r = new JsonObject();
        r.add("lessonHistory", list);
        return ok(r);
    }

    // ---- helpers -------------------------------------------------------------------------------

    private String campusName(JsonElement classroom) {
        JsonObject campus = find("campuses", "code", str(classroom, "campusCode"));
        return campus == null ? "" : str(campus, "name");
    }

    private JsonObject find(String table, String key, String value) {
        for (JsonElement e : seed.getAsJsonArray(table)) {
            if (str(e, key).equals(value)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static boolean between(String time, String from, String to) {
        return time.compareTo(from) >= 0 && time.compareTo(to) <= 0;
    }

    private static JsonObject pick(JsonElement from, String... keys) {
        JsonObject o = new JsonObject();
        for (String k : keys) {
            JsonElement v = from.getAsJsonObject().get(k);
            if (v != null && !v.isJsonNull()) {
                o.add(k, v.deepCopy());
            } else {
                o.addProperty(k, "");
            }
        }
        return o;
    }

    private static String str(JsonElement o, String key) {
        JsonElement v = o.getAsJsonObject().get(key);
        return v == null || v.isJsonNull() ? "" : v.getAsString();
    }

    private static String param(Map<String, String> p, String key) {
        String v = p.get(key);
        return v == null ? "" : v;
    }

    private static String newToken() {
        byte[] b = new byte[16];
        RANDOM.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(String.format("%02x", x));
        }
        return s.toString();
    }

    static JsonObject ok(JsonObject result) {
        JsonObject env = new JsonObject();
        env.addProperty("status", "200");
        env.add("error", null);
        env.add("result", result);
        return env;
    }

    static JsonObject error(String code, String message) {
        JsonObject err = new JsonObject();
        err.addProperty("code", code);
        err.addProperty("message", message);
        JsonObject env = new JsonObject();
        env.addProperty("status", "500");
        env.add("error", err);
        env.add("result", new JsonObject());
        return env;
    }
}
