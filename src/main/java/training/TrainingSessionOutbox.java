/*
 * Stores upload queue entries (AckRequest) as one JSON array string under "entries_v1" in
 * SharedPreferences. parseEntries turns that string back into entries, and saveEntries writes the
 * entries and reads the value back to confirm it. Both limit the list to 100 entries. The
 * constructor chooses which preferences file backs the store.
 */
package training;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import androidx.core.content.ContextCompat;
import app.upload.AckRequest;
import app.upload.SubmissionQueue;

public final class TrainingSessionOutbox {
   public final SharedPreferences prefs;

   // Mode 2 opens the training completions store; any other mode opens the app-id store.
   public TrainingSessionOutbox(Context context, int mode) {
      switch (mode) {
         case 2:
            this.prefs = context.getApplicationContext().getSharedPreferences("fpsr_training_completions", 0);
            return;
         default: {
            SharedPreferences sharedPreferences = context.getSharedPreferences("com.google.android.gms.appid", 0);
            this.prefs = sharedPreferences;
            File noBackupDir = ContextCompat.getNoBackupFilesDir(context);
            File marker = new File(noBackupDir, "com.google.android.gms.appid-no-backup");
            // The marker is kept in the no-backup directory, so a store whose marker is missing is
            // cleared once, when the marker is first created.
            if (!marker.exists()) {
               try {
                  // Clear stored values the first time the no-backup marker is created
                  if (marker.createNewFile()) {
                     boolean empty;
                     synchronized (this) {
                        empty = sharedPreferences.getAll().isEmpty();
                     }
                     if (!empty) {
                        synchronized (this) {
                           sharedPreferences.edit().clear().commit();
                        }
                     }
                  }
               } catch (IOException e) {
                  if (Log.isLoggable("FirebaseMessaging", 3)) {
                     e.getMessage();
                  }
               }
            }
            return;
         }
      }
   }

   public TrainingSessionOutbox(SharedPreferences prefs) {
      this.prefs = prefs;
   }

   /**
    * A null or blank string gives an empty list. A malformed item, an unknown state, more than 100
    * items, or an entry that fails isValidEntry returns null for the whole list, so callers can
    * tell "nothing stored" from "unreadable".
    */
   public static List parseEntries(String json) {
      if (json != null && !json.trim().isEmpty()) {
         try {
            JSONArray array = new JSONArray(json);
            ArrayList result = new ArrayList();
            if (array.length() > 100) {
               return null;
            } else {
               for(int i = 0; i < array.length(); ++i) {
                  JSONObject item = array.getJSONObject(i);
                  // The payload is rebuilt from its text, so the entry does not share an object
                  // with the parsed array.
                  JSONObject payload = item.getJSONObject("payload");
                  String stateName = item.getString("state");
                  if (stateName == null) {
                     throw new NullPointerException("Name is null");
                  }
                  int state;
                  // State names map to 1 and 2; saveEntries uses the same mapping in reverse.
                  if (stateName.equals("PENDING")) {
                     state = 1;
                  } else if (stateName.equals("BLOCKED")) {
                     state = 2;
                  } else {
                     throw new IllegalArgumentException(
                              "No enum constant com.example.relay_apk.workouts.TrainingSessionOutbox.State.".concat(stateName));
                  }
                  // A JSON null in last_error becomes a Java null.
                  AckRequest entry = new AckRequest(
                           item.getLong("user_id"),
                           item.getString("client_execution_id"),
                           item.getString("client_run_id"),
                           item.getString("payload_hash"),
                           new JSONObject(payload.toString()),
                           state,
                           item.getInt("attempts"),
                           item.getLong("next_attempt_at_ms"),
                           item.isNull("last_error") ? null : item.getString("last_error"));
                  if (!SubmissionQueue.isValidEntry(entry)) {
                     return null;
                  }

                  result.add(entry);
               }

               return result;
            }
         } catch (Exception e) {
            return null;
         }
      } else {
         return Collections.emptyList();
      }
   }

   /**
    * Synchronized so concurrent saves do not interleave. Nothing is written until every entry has
    * been serialized, so a bad entry returns false and leaves the stored list unchanged. Success
    * requires the commit to succeed and the read-back string to equal the written one.
    */
   public synchronized boolean saveEntries(ArrayList entries) {
      if (entries.size() > 100) {
         return false;
      } else {
         try {
            JSONArray array = new JSONArray();

            for(AckRequest entry : (ArrayList<AckRequest>) entries) {
               JSONObject item = new JSONObject()
                       .put("user_id", entry.userId)
                       .put("client_execution_id", entry.clientExecutionId)
                       .put("client_run_id", entry.clientRunId)
                       .put("payload_hash", entry.payloadHash)
                       .put("payload", new JSONObject(entry.payload.toString()));
               String stateName;
               if (entry.state == 1) {
                  stateName = "PENDING";
               } else if (entry.state == 2) {
                  stateName = "BLOCKED";
               } else {
                  // Any state other than 1 or 2 reaches the catch below and the save returns
                  // false.
                  throw new NullPointerException();
               }
               item = item
                       .put("state", stateName)
                       .put("attempts", entry.attempts)
                       .put("next_attempt_at_ms", entry.nextAttemptAtMs);
               // JSONObject.NULL keeps the key present with a null value, which parseEntries reads
               // back through isNull.
               array.put(item.put("last_error", entry.lastError == null ? JSONObject.NULL : entry.lastError));
            }

            String json = array.toString();
            return this.prefs.edit().putString("entries_v1", json).commit() && json.equals(this.prefs.getString("entries_v1", (String)null));
         } catch (Exception e) {
            return false;
         }
      }
   }
}
