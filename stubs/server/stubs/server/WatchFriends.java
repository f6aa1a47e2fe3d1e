/*
 * The watch-friends and quick-reply side of the stand-in server, reached through ServerLink on
 * topic im_server.
 * - Friends between watches: a watch asks for a friend (User_Friend_Invitation, Friend_Id the
 *   other watch D_<serial>); when that watch's administrator manages its friends the request
 *   waits for him (state 12) and he is told by the push Message_User_Friend (timsdk's
 *   FriendRelationshipStateData), else they are friends at once. The app's
 *   requests (timsdk TimSdk): IM_Get_Child_Friend_List (a watch's friends as GroupList, with its
 *   administrator in the GPS_Bind_Dev_Main_User group, and the other watches' states towards it as
 *   ReverseGroupList), User_Friend_Agree / _Reject / _Shield / _Cancel_Shield / _Delete / _Black /
 *   _Cancel_Black (Child_Id, Friend_Id). Each change is also sent to the watches concerned, with
 *   the command's name.
 * - Quick replies: a watch's favourites. The watch keeps a text as one (IM_Add_Favorite, answered
 *   with its _id); IM_Get_Favorite_List answers a page of them (IMFavoritePage),
 *   IM_Delete_Favorite drops one.
 * Each answer is <cmd>_Rev with result 10000 (20001 for an unknown watch or entry).
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class WatchFriends {
    private final ServerState state;
    private final ServerLink link;

    WatchFriends(ServerState state, ServerLink link) {
        this.state = state;
        this.link = link;
    }

    static boolean handles(String cmd) {
        return cmd.startsWith("User_Friend_") || "IM_Get_Child_Friend_List".equals(cmd)
                || cmd.startsWith("IM_") && cmd.endsWith("_Favorite") || "IM_Get_Favorite_List".equals(cmd);
    }

    private Map<String, Integer> of(String watchId) {
        return state.watchFriends.computeIfAbsent(watchId, k -> new LinkedHashMap<>());
    }

    private boolean known(String watchId) {
        return watchId.startsWith("D_") && state.devices.containsKey(watchId.substring(2));
    }

    /** The IM user id of the watch's administrator, or "" when it has none. */
    private String adminOf(String watchId) {
        JsonObject main = state.mainBinding(watchId.substring(2));
        if (main == null) return "";
        String login = ServerLink.str(main, "LoginName");
        return state.imUserIds.getOrDefault(login, login);
    }

    /**
     * A watch asks another watch for friendship. When the other watch's administrator manages its
     * friends (switch Key_ParentManageChildAddFriends) he decides; else they are friends at once.
     */
    void invite(String inviter, String invitee) {
        if (!known(invitee) || inviter.equals(invitee)) return;
        if (!parentManages(invitee)) {
            change("User_Friend_Agree", inviter, invitee, false);
            return;
        }
        // both sides wait for the invitee's administrator
        of(inviter).put(invitee, 12);
        of(invitee).put(inviter, 12);
        JsonObject d = new JsonObject();
        d.addProperty("msgId", state.newToken());
        d.addProperty("childUserId", inviter);
        d.addProperty("childParentUserId", adminOf(inviter));
        d.addProperty("friendUserId", invitee);
        d.addProperty("friendParentUserId", adminOf(invitee));
        d.addProperty("friendState", 12);
        JsonObject push = new JsonObject();
        push.add("result_data", d);
        JsonObject main = state.mainBinding(invitee.substring(2));
        if (main != null) link.pushIm(ServerLink.str(main, "LoginName"), "Message_User_Friend", push);
    }

    private boolean parentManages(String watchId) {
        JsonObject dfs = state.functionSwitches.get(watchId.substring(2));
        if (dfs == null || !dfs.has("Items") || !dfs.get("Items").isJsonArray()) return false;
        for (JsonElement e : dfs.getAsJsonArray("Items")) {
            JsonObject item = e.getAsJsonObject();
            if ("Key_ParentManageChildAddFriends".equals(ServerLink.str(item, "Function_Name"))) {
                return item.has("IsEnable") && item.get("IsEnable").getAsBoolean();
            }
        }
        return false;
    }

    JsonObject request(String cmd, JsonObject data) {
        JsonObject result = new JsonObject();
        JsonObject res = new JsonObject();
        boolean ok = true;
        String child = ServerLink.str(data, "Child_Id");
        String friend = ServerLink.str(data, "Friend_Id");
        switch (cmd) {
            case "IM_Get_Child_Friend_List": {
                ok = known(friend);
                if (ok) result.add("result_data", friendLists(friend, ServerLink.str(data, "CurUserId")));
                break;
            }
            case "IM_Get_Favorite_List": {
                List<JsonObject> all = state.list(state.favorites, ServerLink.str(data, "UserId"));
                int size = data.has("PageSize") ? data.get("PageSize").getAsInt() : 0;
                int page = Math.max(1, data.has("PageIndex") ? data.get("PageIndex").getAsInt() : 1);
                int from = size <= 0 ? 0 : Math.min(all.size(), (page - 1) * size);
                int to = size <= 0 ? all.size() : Math.min(all.size(), from + size);
                JsonArray rows = new JsonArray();
                for (JsonObject f : all.subList(from, to)) rows.add(f.deepCopy());
                JsonObject p = new JsonObject();
                p.addProperty("Total", all.size());
                p.add("Rows", rows);
                result.add("result_data", p);
                break;
            }
            case "IM_Add_Favorite": {
                String owner = ServerLink.str(data, "UserId");
                ok = known(owner);
                if (!ok) break;
                JsonObject f = new JsonObject();
                f.addProperty("_id", state.newToken());
                f.addProperty("userid", owner);
                f.addProperty("type", ServerLink.str(data, "type").isEmpty() ? "Text" : ServerLink.str(data, "type"));
                f.addProperty("content", ServerLink.str(data, "content"));
                state.list(state.favorites, owner).add(f);
                JsonObject id = new JsonObject();
                id.addProperty("_id", ServerLink.str(f, "_id"));
                result.add("result_data", id);
                break;
            }
            case "IM_Delete_Favorite":
                ok = state.list(state.favorites, ServerLink.str(data, "UserId"))
                        .removeIf(f -> ServerLink.str(f, "_id").equals(ServerLink.str(data, "Id")));
                break;
            default:
                ok = known(child) && known(friend);
                if (ok) change(cmd, child, friend, data.has("IsInviter") && data.get("IsInviter").getAsBoolean());
                break;
        }
        res.addProperty("result_id", ok ? 10000 : 20001);
        res.addProperty("result_msg", ok ? "ok" : "no such watch or entry");
        result.add("result", res);
        return result;
    }

    /** child: the watch the change is made for (or the inviter of a request); friend: the other one. */
    private void change(String cmd, String child, String friend, boolean isInviter) {
        switch (cmd) {
            case "User_Friend_Agree":
                of(child).put(friend, 1);
                of(friend).put(child, 1);
                break;
            case "User_Friend_Reject":
            case "User_Friend_Delete":
                of(child).remove(friend);
                of(friend).remove(child);
                break;
            case "User_Friend_Shield":
                of(child).put(friend, isInviter ? 5 : 11);
                break;
            case "User_Friend_Cancel_Shield":
                of(child).put(friend, isInviter ? 6 : 13);
                break;
            case "User_Friend_Black":
                of(child).put(friend, 14);
                break;
            case "User_Friend_Cancel_Black":
                of(child).put(friend, 1);
                break;
            default:
                return;
        }
        JsonObject d = new JsonObject();
        d.addProperty("Child_Id", child);
        d.addProperty("Friend_Id", friend);
        link.sendToWatch(child.substring(2), cmd, d);
        link.sendToWatch(friend.substring(2), cmd, d);
    }

    /** GroupList: the administrator (when he asks) and the watch's own states; ReverseGroupList: the others' towards it. */
    private JsonObject friendLists(String watchId, String asker) {
        JsonArray groups = new JsonArray();
        if (!asker.isEmpty() && asker.equals(adminOf(watchId))) {
            JsonArray admin = new JsonArray();
            admin.add(entry(asker, 1));
            groups.add(group("GPS_Bind_Dev_Main_User", admin));
        }
        JsonArray own = new JsonArray();
        for (Map.Entry<String, Integer> e : of(watchId).entrySet()) own.add(entry(e.getKey(), e.getValue()));
        groups.add(group("GPS_Bind_User_Othwatch", own));
        JsonArray reverse = new JsonArray();
        for (Map.Entry<String, Map<String, Integer>> w : state.watchFriends.entrySet()) {
            Integer s = w.getValue().get(watchId);
            if (s != null) reverse.add(entry(w.getKey(), s));
        }
        JsonArray reverseGroups = new JsonArray();
        reverseGroups.add(group("GPS_Bind_User_Othwatch", reverse));
        JsonObject d = new JsonObject();
        d.add("GroupList", groups);
        d.add("ReverseGroupList", reverseGroups);
        return d;
    }

    private JsonObject entry(String id, int friendState) {
        JsonObject f = new JsonObject();
        f.addProperty("fr_Friend_id", id);
        f.addProperty("fr_State", friendState);
        JsonObject dev = id.startsWith("D_") ? state.devices.get(id.substring(2)) : null;
        if (dev != null) f.addProperty("fr_Friend_RemarkName", ServerLink.str(dev, "DeviceName"));
        return f;
    }

    private static JsonObject group(String type, JsonArray friends) {
        JsonObject g = new JsonObject();
        g.addProperty("GroupName", type);
        g.addProperty("type", type);
        g.add("FriendList", friends);
        return g;
    }
}
