/*
 * The family feed (SNS) side of the stand-in server, reached through ServerLink on topic
 * im_server. It answers the requests of timsdk's SNSManager, from the app or from a watch:
 * SNS_Pub_New (a post: text and uploaded media), SNS_Get_MyDashBoard / SNS_Get_Friend_History
 * (pages of the posts the user may see, newest first, as SNS_List), SNS_New_Comment,
 * SNS_Delete_Comment, SNS_Praise / SNS_Praise_Cancel, Comment_Praise / Comment_Praise_Cancel and
 * SNS_Pub_Delete. Each answer is <cmd>_Rev with result 10000 (or 20001 for an unknown post). Each
 * change is pushed as Message_SNS (an SNSPushEntity: type, SNS_Entity_Id, FromUserId, NewId and
 * the post as it now stands) to the family that may see the post: the publisher, the users bound
 * to the same watches and those watches, less the post's shield list or outside its allow list.
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

final class SnsFeed {
    private final ServerState state;
    private final ServerLink link;

    SnsFeed(ServerState state, ServerLink link) {
        this.state = state;
        this.link = link;
    }

    static boolean handles(String cmd) {
        return cmd.startsWith("SNS_") || cmd.startsWith("Comment_Praise");
    }

    /** A login name for an app user (U_<login> or <login>), D_<serial> for a watch. */
    static String who(String imUserId) {
        return ServerLink.loginOfClient(imUserId == null ? "" : imUserId);
    }

    /** The ids (logins and D_<serial>) sharing a watch with [id], itself included. */
    private Set<String> family(String id) {
        Set<String> set = new LinkedHashSet<>();
        set.add(id);
        List<String> serials = new ArrayList<>();
        if (id.startsWith("D_")) {
            serials.add(id.substring(2));
        } else {
            for (JsonObject b : state.bindings) {
                if (id.equalsIgnoreCase(ServerLink.str(b, "LoginName")) && b.get("IsEnable").getAsBoolean()) {
                    serials.add(ServerLink.str(b, "Serialnumber"));
                }
            }
        }
        for (String serial : serials) {
            set.add("D_" + serial);
            set.addAll(state.usersOf(serial));
        }
        return set;
    }

    private static boolean listed(JsonObject post, String key, String id) {
        if (!post.has(key) || !post.get(key).isJsonArray()) return false;
        for (JsonElement e : post.getAsJsonArray(key)) if (who(e.getAsString()).equalsIgnoreCase(id)) return true;
        return false;
    }

    private boolean visible(JsonObject post, String viewer) {
        String pub = who(ServerLink.str(post, "UserId"));
        if (pub.equalsIgnoreCase(viewer)) return true;
        if (!family(pub).contains(viewer)) return false;
        boolean allowEmpty = !post.has("Allow_Uid_List") || post.getAsJsonArray("Allow_Uid_List").size() == 0;
        return (allowEmpty || listed(post, "Allow_Uid_List", viewer)) && !listed(post, "Shield_Uid_List", viewer);
    }

    private static JsonObject find(JsonArray list, String idKey, String id) {
        for (JsonElement e : list) if (id.equals(ServerLink.str(e.getAsJsonObject(), idKey))) return e.getAsJsonObject();
        return null;
    }

    /** Adds [userId]'s praise to [list] once; its id, or null when it was there. */
    private String praise(JsonArray list, String userId) {
        for (JsonElement e : list) if (userId.equals(ServerLink.str(e.getAsJsonObject(), "UserId"))) return null;
        JsonObject p = new JsonObject();
        long id = System.nanoTime();
        p.addProperty("_id", id);
        p.addProperty("UserId", userId);
        p.addProperty("Time", ServerLink.now());
        list.add(p);
        return String.valueOf(id);
    }

    private static String unpraise(JsonArray list, String userId) {
        for (Iterator<JsonElement> it = list.iterator(); it.hasNext(); ) {
            JsonObject p = it.next().getAsJsonObject();
            if (userId.equals(ServerLink.str(p, "UserId"))) {
                it.remove();
                return ServerLink.str(p, "_id");
            }
        }
        return null;
    }

    private static void stampMedia(JsonObject owner, String time) {
        if (!owner.has("Media_List") || !owner.get("Media_List").isJsonArray()) owner.add("Media_List", new JsonArray());
        for (JsonElement m : owner.getAsJsonArray("Media_List")) {
            if (!m.getAsJsonObject().has("Time")) m.getAsJsonObject().addProperty("Time", time);
        }
    }

    /** Answers one request of [userId] (the sender's IM id) and pushes what changed. */
    void request(String userId, String cmd, JsonObject data, String msgId, String replyTopic, String replyTo) {
        String actor = ServerLink.str(data, "CurUserId").isEmpty() ? userId : ServerLink.str(data, "CurUserId");
        String snsId = ServerLink.str(data, "SNS_id");
        JsonObject post = state.snsPosts.get(snsId);
        JsonObject resultData = new JsonObject();
        String pushType = null;
        String newId = "";
        boolean ok = true;
        String now = ServerLink.now();
        switch (cmd) {
            case "SNS_Pub_New": {
                post = data.has("SNS_Entity") ? data.getAsJsonObject("SNS_Entity") : null;
                if (post == null) { ok = false; break; }
                snsId = state.newToken();
                post.addProperty("_id", snsId);
                if (ServerLink.str(post, "UserId").isEmpty()) post.addProperty("UserId", actor);
                post.addProperty("Pub_Time", now);
                stampMedia(post, now);
                post.add("Praise_List", new JsonArray());
                post.add("Comment_List", new JsonArray());
                state.snsPosts.put(snsId, post);
                resultData.addProperty("SNS_id", snsId);
                pushType = "SNS_DashBoard_New";
                newId = snsId;
                break;
            }
            case "SNS_Get_MyDashBoard":
            case "SNS_Get_Friend_History": {
                String viewer = who(actor);
                String friend = who(ServerLink.str(data, "Friend_Id"));
                List<JsonObject> all = new ArrayList<>();
                for (JsonObject p : state.snsPosts.values()) {
                    if (visible(p, viewer) && (friend.isEmpty() || who(ServerLink.str(p, "UserId")).equalsIgnoreCase(friend))) all.add(0, p);
                }
                int size = data.has("PageSize") ? data.get("PageSize").getAsInt() : 10;
                int from = (Math.max(1, data.has("PageIndex") ? data.get("PageIndex").getAsInt() : 1) - 1) * size;
                JsonArray page = new JsonArray();
                for (int i = from; i < Math.min(all.size(), from + size); i++) page.add(all.get(i).deepCopy());
                resultData.add("SNS_List", page);
                break;
            }
            case "SNS_New_Comment": {
                JsonObject comment = data.has("comm") ? data.getAsJsonObject("comm") : null;
                if (post == null || comment == null) { ok = false; break; }
                newId = state.newToken();
                comment.addProperty("_id", newId);
                comment.addProperty("UserId", actor);
                comment.addProperty("Time", now);
                stampMedia(comment, now);
                comment.add("Praise_List", new JsonArray());
                post.getAsJsonArray("Comment_List").add(comment);
                resultData.addProperty("Comment_id", newId);
                pushType = "SNS_Comment_New";
                break;
            }
            case "SNS_Delete_Comment": {
                JsonObject comment = post == null ? null : find(post.getAsJsonArray("Comment_List"), "_id", ServerLink.str(data, "Comment_Id"));
                if (comment == null) { ok = false; break; }
                post.getAsJsonArray("Comment_List").remove(comment);
                newId = ServerLink.str(comment, "_id");
                pushType = "SNS_Comment_Delete";
                break;
            }
            case "SNS_Praise":
            case "SNS_Praise_Cancel": {
                if (post == null) { ok = false; break; }
                boolean give = "SNS_Praise".equals(cmd);
                newId = give ? praise(post.getAsJsonArray("Praise_List"), actor) : unpraise(post.getAsJsonArray("Praise_List"), actor);
                pushType = newId == null ? null : give ? "SNS_Praise_New" : "SNS_Praise_Cancel";
                break;
            }
            case "Comment_Praise":
            case "Comment_Praise_Cancel": {
                JsonObject comment = post == null ? null : find(post.getAsJsonArray("Comment_List"), "_id", ServerLink.str(data, "Comment_id"));
                if (comment == null) { ok = false; break; }
                boolean give = "Comment_Praise".equals(cmd);
                String changed = give ? praise(comment.getAsJsonArray("Praise_List"), actor) : unpraise(comment.getAsJsonArray("Praise_List"), actor);
                newId = ServerLink.str(comment, "_id");
                pushType = changed == null ? null : give ? "SNS_Comment_Praise_New" : "SNS_Comment_Praise_Cancel";
                break;
            }
            case "SNS_Pub_Delete": {
                if (post == null || !who(ServerLink.str(post, "UserId")).equalsIgnoreCase(who(actor))) { ok = false; break; }
                state.snsPosts.remove(snsId);
                newId = snsId;
                pushType = "SNS_DashBoard_Delete";
                break;
            }
            default:
                ok = false;
        }
        JsonObject result = new JsonObject();
        JsonObject res = new JsonObject();
        res.addProperty("result_id", ok ? 10000 : 20001);
        res.addProperty("result_msg", ok ? "ok" : "no such post");
        result.add("result", res);
        result.add("result_data", resultData);
        link.publish(replyTopic, ServerLink.envelope(msgId, ServerLink.SERVER_TOPIC, replyTo, cmd + "_Rev", "ITU", result.toString()));
        if (ok && pushType != null) push(post, snsId, pushType, actor, newId);
    }

    private void push(JsonObject post, String snsId, String type, String from, String newId) {
        JsonObject entity = new JsonObject();
        entity.addProperty("type", type);
        entity.addProperty("SNS_Entity_Id", snsId);
        entity.addProperty("FromUserId", from);
        entity.addProperty("NewId", newId);
        if (!"SNS_DashBoard_Delete".equals(type)) entity.add("NewEntity", post);
        JsonObject data = new JsonObject();
        data.add("result_data", entity);
        Set<String> to = new LinkedHashSet<>();
        String pub = who(ServerLink.str(post, "UserId"));
        for (String id : family(pub)) if ("SNS_DashBoard_Delete".equals(type) || visible(post, id)) to.add(id);
        to.add(who(from));
        for (String id : to) link.pushIm(id, "Message_SNS", data);
    }
}
