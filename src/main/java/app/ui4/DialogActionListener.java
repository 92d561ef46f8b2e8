/*
 * Handles a button press in DiscoveryFragment's dialogs, with mode picking the action. Mode 2
 * applies a distance filter, mode 1 starts either a route import or route drawing, and mode 3 and
 * any other value open the province dialog.
 */
package app.ui4;

import android.content.DialogInterface;

import com.example.relay_apk.ui.RouteDrawActivity;
import com.example.relay_apk.ui.RouteLibraryActivity;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

public final class DialogActionListener implements DialogInterface.OnClickListener {
        public final DiscoveryFragment owner;
        public final int mode;
        public DialogActionListener(DiscoveryFragment outer, int mode) {
           this.mode = mode;
            this.owner = outer;
        }
        @Override
        public final void onClick(DialogInterface d, int i) {

           switch(mode){
               case 3:
                   owner.showProvinceDialog();
                   break;
               case 2:
                   owner.dismissRouteLoading();
                   owner.cancelRouteLoad();
                   // Any route load in progress is dismissed and cancelled, and selectionToken is
                   // bumped, before the new filter index is stored.
                   owner.selectionToken++;
                   owner.distanceFilter = i;
                   // The pressed index selects the label and is also stored as the filter. It must
                   // be 0 to 3, or the array lookup throws; for example, 2 stores filter 2 and
                   // shows the 10–30 km label.
                   String[] names = {"筛选", "≤ 10 km", "10–30 km", "> 30 km"};
                   owner.filterText.setText(names[i]);
                   // The list that is re-rendered depends on whether the fragment is showing
                   // public or local routes.
                   if(owner.publicMode == true)
                       owner.renderPublicRoutes();
                   else
                       owner.renderLocalRoutes();
                   owner.sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                   d.dismiss();
                   break;
               case 1:
                   if(owner.isActiveSession()){
                   // Choice 0 opens the route library with start_import set to true; any other
                   // choice opens route drawing. Nothing happens unless the session is active.
                   if (i == 0){
                    owner.S(owner.sportIntent(RouteLibraryActivity.class).putExtra("start_import", true));
                   } else{
                       owner.openActivity(RouteDrawActivity.class);
                   }
                   }
                   break;
               default:
                   owner.showProvinceDialog();}
        }
    }
