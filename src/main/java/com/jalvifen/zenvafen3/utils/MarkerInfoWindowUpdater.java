/*
 * Runs on the main executor after an address lookup and redraws the marker's info window if it is
 * open.
 */
package com.jalvifen.zenvafen3.utils;

class MarkerInfoWindowUpdater implements Runnable {
    final AddressLookupTask task;

    MarkerInfoWindowUpdater(AddressLookupTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        try {
            task.marker.setTag(task.bind);
            // Calling showInfoWindow again re-renders an open window with the updated address; a
            // closed window stays closed.
            if (task.marker.isInfoWindowShown()) {
                task.marker.showInfoWindow();
                DebugLog.facade.log("showInfoWindow", "refreshMarkerAddress line 67");
            }
        } catch (java.lang.Exception ex) {
            ex.printStackTrace();
        }
    }
}
