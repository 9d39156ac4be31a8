package com.brivivik.whs.model.guide.protocols;

import java.util.List;
import java.util.Locale;

/**
 * The cast and crew credits of a program.
 */
public interface ICastCrewBase extends IBindable {
    /**
     * The role of a credit as a bit mask, built from the role text of the credit (case ignored).
     * Cast roles use bits of 0x0FFF000F, crew roles bits of 0x0000F0F0; util.GuideLabels maps
     * each bit to its label. Actor is 1; a role text not listed gives 8 (other cast role) and
     * no text gives 0.
     */
    class ECastCrewRoles {
        private final int _value;

        public ECastCrewRoles(String role) {
            _value = (role == null) ? 0 : valueOf(role.trim().toLowerCase(Locale.US));
        }

        private static int valueOf(String role) {
            switch (role) {
                case "actor":              return 1;
                case "guest star":         return 2;
                case "host":               return 4;
                case "director":           return 16;
                case "producer":           return 32;
                case "writer":             return 64;
                case "executive producer": return 128;
                case "narrator":           return 65536;
                case "voice":              return 1048576;
                case "anchor":             return 2097152;
                case "contestant":         return 4194304;
                case "judge":              return 8388608;
                case "musical guest":      return 16777216;
                case "correspondent":      return 33554432;
                default:                   return 8;
            }
        }

        public int getValue() {
            return _value;
        }
    }

    /**
     * One person credited in one role.
     */
    interface ICastCrewMemberBase extends IBindable {
        String getName();
        ECastCrewRoles getRoles();
        String getRoleDescription();
        /** Locale-collated name order, null names last. */
        int compareName(ICastCrewMemberBase memberCompare);
    }

    List<? extends ICastCrewMemberBase> getMembers();
}
