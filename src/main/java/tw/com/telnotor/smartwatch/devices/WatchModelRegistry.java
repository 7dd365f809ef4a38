/*
 * Fills the WatchModel registry with a fallback model and two listed models, all using the same
 * FT601 dial, hand and logo images, so they differ only in the keys used for matching. The models
 * are left in the order they were added, because sortModels is not called here.
 */
package tw.com.telnotor.smartwatch.devices;

import tw.com.telnotor.smartwatch.devices.bluetooth.le.services.FoxterService;
import tw.com.telnotor.smartwatch.devices.bluetooth.le.services.UniversalService;
import tw.com.telnotor.smartwatch.foxter.R;

public final class WatchModelRegistry {
    public static void registerModels() {
        WatchModel.setDefaultModel(
                R.mipmap.device_foxter_ft601_dial,
                R.mipmap.device_foxter_ft601_dial_hand_hour,
                R.mipmap.device_foxter_ft601_dial_hand_minute,
                R.mipmap.device_foxter_ft601_logo,
                R.mipmap.device_foxter_ft601_logo_hand_hour,
                R.mipmap.device_foxter_ft601_logo_hand_minute);

        // With a null firmware key, this entry matches a watch on this service whose name starts
        // with "FOXTER", whatever firmware it reports.
        WatchModel.addModel(FoxterService.UUID_SERVICE, "FOXTER", null,
                R.mipmap.device_foxter_ft601_dial,
                R.mipmap.device_foxter_ft601_dial_hand_hour,
                R.mipmap.device_foxter_ft601_dial_hand_minute,
                R.mipmap.device_foxter_ft601_logo,
                R.mipmap.device_foxter_ft601_logo_hand_hour,
                R.mipmap.device_foxter_ft601_logo_hand_minute);
        // This entry requires the name prefix "FOXTER FT601" and the firmware prefix "FT601", or
        // null values from the watch.
        WatchModel.addModel(UniversalService.UUID_SERVICE, "FOXTER FT601", "FT601",
                R.mipmap.device_foxter_ft601_dial,
                R.mipmap.device_foxter_ft601_dial_hand_hour,
                R.mipmap.device_foxter_ft601_dial_hand_minute,
                R.mipmap.device_foxter_ft601_logo,
                R.mipmap.device_foxter_ft601_logo_hand_hour,
                R.mipmap.device_foxter_ft601_logo_hand_minute);
    }
}
