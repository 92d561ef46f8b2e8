/*
 * Runs one of two jobs, chosen by the constructor used. Mode 0 processes a schedule response body;
 * mode 1 asks a PageFragment to show its notification filter with the given views. Fields p1 to p7
 * hold different objects in each mode and are cast back in run, so each constructor's assignments
 * must match the casts. In mode 0 the callback runs on every exit except an early return when the
 * stale flag is already set.
 */
package app.workout;

import android.content.Context;
import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.relay_apk.run.WorkoutScheduleReminderReceiver;
import com.example.relay_apk.ui.DeferredActionTask;

import app.plan.CalendarItemStyle;
import app.plan.ScheduleJson;
import app.plan.TrainingPlanUtils;
import app.plan.WorkoutSlot;
import app.session.Account;
import app.session.CoachApiClient;
import app.ui4.PageFragment;

import java.time.LocalDate;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public final class ScheduleRunnable implements Runnable {
    /**
     * Set to 0 by the first constructor and 1 by the second; run treats any value other than 0 as
     * mode 1.
     */
    public final int mode;
    public final Object p1;
    public final Object p2;
    public final Object p3;
    public final Object p4;
    public final Object p5;
    public final Account account;
    public final Object p6;
    public final Object p7;

    public ScheduleRunnable(AtomicBoolean stale,String body,LocalDate period,Context context,Intent intent,Account account,DeferredActionTask callback,Appointment selected){
        this.mode=0;
        this.p1=stale;
        this.p2=body;
        this.p3=period;
        this.p4=context;
        this.p5=intent;
        this.account=account;
        this.p6=callback;
        this.p7=selected;
    }

    public ScheduleRunnable(PageFragment page,CoachApiClient client,Account account,LinearLayout filters,LinearLayout list,TextView personal,TextView league,TextView challenge){
        this.mode=1;
        this.p1=page;
        this.p2=client;
        this.account=account;
        this.p3=filters;
        this.p4=list;
        this.p5=personal;
        this.p6=league;
        this.p7=challenge;
    }

    @Override public final void run(){
        if(this.mode==0){
            // A set stale flag returns before parsing and without running the callback.
            String body=(String)p2; LocalDate period=(LocalDate)p3; Context context=(Context)p4; Intent intent=(Intent)p5; Account account=this.account; DeferredActionTask callback=(DeferredActionTask)p6; Appointment selected=(Appointment)p7; boolean stale=((AtomicBoolean)p1).get(); if(stale)return;
            // A body that is not JSON, or that fails calendar parsing, ends with only the
            // callback.
            CalendarItemStyle sessions; try{ JSONObject root=new JSONObject(body); sessions=ScheduleJson.parseTrainingCalendar(root,period); }catch(Exception ex){ callback.run(); return; }
            // The parsed slot list is carried in strokeColor; this cast is unchecked.
            List<WorkoutSlot> storedSlots=(List<WorkoutSlot>)sessions.strokeColor;
            // Steps in order: validate the intent, save the slots keyed by user id and the SHA-256
            // hex of the account token, then look up the active appointment. A notification is
            // shown only when its label equals the selected one, notifications are allowed and a
            // stored slot has the same key. The notification uses that slot's note.
            try{ if(!WorkoutAppointments.isValidAppointmentIntent(context,intent,account)){ callback.run(); return; } OwnerScheduleStore store=WorkoutAppointments.openAppointmentStore(context); String digest=TrainingPlanUtils.sha256Hex(account.token); if(!store.saveEntries(account.userId,digest,storedSlots)){ callback.run(); return; } StepRecord current=WorkoutAppointments.findActiveAppointment(context,intent); if(current!=null&& current.label.equals(selected.label)&&WorkoutAppointments.areNotificationsAllowed(context)){ for(WorkoutSlot stored:storedSlots) if(stored.key.equals(current.key)){ WorkoutScheduleReminderReceiver.showAppointmentNotification(context,account,current,stored.note); break; } } callback.run(); return; } catch(Exception ex){ callback.run(); }
        }else{
            // Reads the page's filter field when run executes, not when the runnable is built.
            PageFragment page=(PageFragment)p1; String filter=page.filter; page.showNotificationFilter((CoachApiClient)p2,account,filter,(LinearLayout)p3,(LinearLayout)p4,(TextView)p5,(TextView)p6,(TextView)p7);
        }
    }
}
