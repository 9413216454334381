/*
 * Callback contract that receives the map of one clicked list entry.
 */
package cu.lestebang.utiletecsalite.lite.sms2Wmms.webMMS;

import java.util.HashMap;

public interface OnItemClickListener {
    void onItemClick(HashMap<String, String> country);
}
