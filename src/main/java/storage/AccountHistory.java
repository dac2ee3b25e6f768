/*
 * Stores remembered logins as one JSON array string under "accounts" in the private
 * "account_history" preferences file. Every change reads the whole list with getAll, edits it in
 * memory and writes it back with save. The list order is therefore the order of last use.
 */
package storage;

import android.content.Context;
import android.content.SharedPreferences;

import model.SavedAccount;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** The logins Login remembers, kept in their own preferences file, oldest first. */
public class AccountHistory {
    private final SharedPreferences prefs;

    /**
     * Opens the file once; every later read and write goes through this handle.
     */
    public AccountHistory(Context context) {
        prefs = context.getSharedPreferences("account_history", Context.MODE_PRIVATE);
    }

    public List<SavedAccount> getAll() {
        List<SavedAccount> accounts = new ArrayList<SavedAccount>();
        try {
            // A missing key reads as "[]", which gives an empty list on first use.
            JSONArray arr = new JSONArray(prefs.getString("accounts", "[]"));
            for (int i = 0; i < arr.length(); i++) {
                JSONObject obj = arr.getJSONObject(i);
                SavedAccount account = new SavedAccount();
                account.name = obj.getString("name");
                account.password = obj.getString("password");
                account.type = obj.getString("type");
                accounts.add(account);
            }
        } catch (JSONException e) {
            // An array that won't parse gives an empty list; a bad entry keeps the entries parsed
            // before it and drops the rest.
            e.printStackTrace();
        }
        return accounts;
    }

    /** Adds the login as the newest; an earlier one of the same name and tab gives way to it. */
    public void add(SavedAccount account) {
        List<SavedAccount> accounts = getAll();
        // Walks backwards, so removing an entry does not shift the ones still to be checked.
        for (int i = accounts.size() - 1; i >= 0; i--) {
            // Both the name and the tab must match, so the same name saved on both tabs stays as
            // two entries.
            if (accounts.get(i).name.equals(account.name) && accounts.get(i).type.equals(account.type)) {
                accounts.remove(i);
            }
        }
        // Appending puts the login last, which is the newest place in the list.
        accounts.add(account);
        save(accounts);
    }

    /**
     * Unlike add, matches on name alone, so it removes the login from both tabs.
     */
    public void delete(String name) {
        List<SavedAccount> accounts = getAll();
        for (int i = accounts.size() - 1; i >= 0; i--) {
            if (accounts.get(i).name.equals(name)) {
                accounts.remove(i);
            }
        }
        save(accounts);
    }

    private void save(List<SavedAccount> accounts) {
        JSONArray arr = new JSONArray();
        try {
            // An entry whose JSON fails to build ends the loop; the entries before it are still
            // saved.
            for (SavedAccount account : accounts) {
                arr.put(new JSONObject().put("name", account.name).put("password", account.password)
                        .put("type", account.type));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // commit writes to disk before it returns.
        prefs.edit().putString("accounts", arr.toString()).commit();
    }
}
