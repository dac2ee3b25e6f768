/*
 * Maps an icon index and a device index to one of 21 fixed integer constants. Device indexes 0, 3
 * and 4 share one group, 2 has its own, and any other value, such as 1 or a negative, falls into a
 * third group. Within a group, icon indexes 1 to 6 each pick their own constant and any other icon
 * index picks the group's fallback. Example: iconIndex 2 with deviceIndex 2 gives 2131361859,
 * while iconIndex 9 with deviceIndex 7 gives 2131361842.
 */
package app.device;

public class IconResolver {
    public static int getIconResId(int iconIndex, int deviceIndex){
        if(deviceIndex == 3 || deviceIndex == 0 || deviceIndex == 4) {
            if(iconIndex == 1) {
                return 2131361852;
            } else if(iconIndex == 2) {
                return 2131361858;
            } else if(iconIndex == 3) {
                return 2131361855;
            } else if(iconIndex == 4) {
                return 2131361846;
            } else if(iconIndex == 5) {
                return 2131361849;
            } else if(iconIndex == 6) {
                return 2131361861;
            }
            return 2131361843;
        } else if(deviceIndex == 2){
            if(iconIndex == 1) {
                return 2131361853;
            } else if(iconIndex == 2) {
                return 2131361859;
            } else if(iconIndex == 3) {
                return 2131361856;
            } else if(iconIndex == 4) {
                return 2131361847;
            } else if(iconIndex == 5) {
                return 2131361850;
            } else if(iconIndex == 6) {
                return 2131361862;
            }
            return 2131361844;
        } else {
            if(iconIndex == 1) {
                return 2131361851;
            } else if(iconIndex == 2) {
                return 2131361857;
            } else if(iconIndex == 3) {
                return 2131361854;
            } else if(iconIndex == 4) {
                return 2131361845;
            } else if(iconIndex == 5) {
                return 2131361848;
            } else if(iconIndex == 6) {
                return 2131361860;
            }
            return 2131361842;
        }

    }
}
