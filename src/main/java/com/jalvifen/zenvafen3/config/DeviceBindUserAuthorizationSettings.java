/*
 * Keeps per-group user authorization records for a bound device, together with the group ids this
 * app recognizes. parseAuthorizations turns JSON into an array, and findAuthorization and
 * indexOfAuthorization locate a registered group's entry. mergeAuthorization and addAuthorization
 * insert or replace an entry while keeping earlier permissions. Lookups succeed only for group ids
 * registered in the static block.
 */
package com.jalvifen.zenvafen3.config;

import com.google.gson.Gson;

import java.io.Serializable;
import java.util.HashMap;

public class DeviceBindUserAuthorizationSettings {
    /**
     * Serializable record filled by Gson from JSON; permissions is null when the JSON omits it.
     */
    public static class UserAuthorization implements Serializable {
        public static class Permissions implements Serializable {
            public boolean hasAll = false;
            public boolean hasBase = false;
            public boolean hasGreetingCard = false;

        }

        public String groupId;
        public int roleId;
        public String roleName;
        public Permissions permissions;

        public String getGroupId() {
            return groupId;
        }

        public int getRoleId() {
            return roleId;
        }

        public String getRoleName() {
            return roleName;
        }

        public void setGroupId(String groupId) {
            this.groupId = groupId;
        }

        public void setRoleId(int roleId) {
            this.roleId = roleId;
        }

        public void setRoleName(String roleName) {
            this.roleName = roleName;
        }


    }

    /**
     * Filled once in the static initializer; its keys are the registered group ids.
     */
    private static final HashMap<String, int[]> groupRoleIds = new HashMap<>();


    static {
        registerGroup("ooo_BestBrendsElectronics_enbe", new int[]{1, 2});
        registerGroup("com_manbu_smartrobot", new int[]{1, 2, 3, 4, 5, 6, 7, 8, 9});
        registerGroup("com_jalvifen_zenvafen3", new int[]{1, 2, 3, 4, 5, 6, 7, 8, 9});
    }

    private static void registerGroup(String groupId, int[] roleIds) {
        groupRoleIds.put(groupId, roleIds);
    }

    /**
     * Returns the first entry whose groupId equals groupId, or null when the group is
     * unregistered, the array is null or no entry matches.
     */
    public static UserAuthorization findAuthorization(String groupId,
            UserAuthorization[] authorizations) {
        if (isGroupRegistered(groupId) && authorizations != null) {
            for (int i = 0; i < authorizations.length; i++) {
                if (groupId.equals(authorizations[i].groupId)) {
                    return authorizations[i];
                }
            }
        }

        return null;
    }

    public static boolean isGroupRegistered(String groupId) {
        return groupRoleIds.containsKey(groupId);
    }

    /**
     * Like findAuthorization but returns the position, or -1; authorizations must not be null when
     * the group is registered.
     */
    public static int indexOfAuthorization(String groupId, UserAuthorization[] authorizations) {
        if (isGroupRegistered(groupId)) {
            for (int i = 0; i < authorizations.length; i++) {
                if (groupId.equals(authorizations[i].groupId)) {
                    return i;
                }
            }
        }

        return -1;
    }

    /**
     * A JSON object is wrapped into a one-element array, and anything else is parsed as an array.
     * A null json or malformed JSON ends in the catch and returns null.
     */
    public static UserAuthorization[] parseAuthorizations(String json) {
        try {
            if (json.startsWith("{") && json.endsWith("}")) {
                return new UserAuthorization[]{new Gson().fromJson(json, UserAuthorization.class)};
            } else {
                return new Gson().fromJson(json, UserAuthorization[].class);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * A null or empty array becomes a new one-element array. An entry for a registered group
     * already present is replaced in the caller's array and inherits the old permissions when it
     * has none. Otherwise the entry is prepended in a new array, so merging A into [B, C] gives
     * [A, B, C]; unregistered groups always take this path.
     */
    public static UserAuthorization[] mergeAuthorization(UserAuthorization authorization, UserAuthorization[] authorizations) {
        if (authorizations == null || authorizations.length == 0) {
            authorizations = new UserAuthorization[]{authorization};
        } else {
            int index = indexOfAuthorization(authorization.groupId, authorizations);

            if (index != -1) {
                authorization.permissions = authorization.permissions == null ?
                        authorizations[index].permissions : authorization.permissions;

                authorizations[index] = authorization;
            } else {
                UserAuthorization[] new_array = new UserAuthorization[authorizations.length + 1];
                new_array[0] = authorization;
                System.arraycopy(authorizations, 0, new_array, 1, authorizations.length);

                authorizations = new_array;
            }

        }

        return authorizations;
    }

    /**
     * The new entry has no roleName or permissions, so replacing an existing group keeps its
     * permissions but drops its roleName.
     */
    public static UserAuthorization[] addAuthorization(String groupId, int roleId, UserAuthorization[] authorizations) {
        UserAuthorization authorization = new UserAuthorization();
        authorization.setGroupId(groupId);
        authorization.setRoleId(roleId);

        return mergeAuthorization(authorization, authorizations);
    }

}
