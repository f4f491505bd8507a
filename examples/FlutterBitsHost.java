// The device, system and engine parts that the Flutter plugin pieces' script needs (examples/flutterbits.script);
// DartSideDriver hands it the commands it does not know. One a line:
//   device-nfc                          the device has NFC (before launch)
//   camera <id> <front|back> <sensor degrees> <w>x<h> <min zoom> <max zoom>   the device has this camera
//   rotate <port|land> <display rotation 0|90|180|270>   the user turns the device
//   locales <tag,tag...>                the user sets the system languages
//   handle <channel>                    Dart prints the method calls the platform sends on it (replies null)
//   resolve <locale>...                 the engine asks the app to pick one of Dart's supported locales
//   nfc-dart <json list | none>         nfc_manager's Dart handlers print what they decode and reply the list
//   nfc-state <on|off>                  the NFC adapter is switched
//   nfc-tag <hex id> <tech>...          a tag with these technologies (IsoDep, NfcA, ...) is tapped
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.LocaleList;
import android.util.Range;
import android.view.Surface;
import android.view.WindowManager;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.selnenix.bitopronew.MainActivity;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MessageCodec;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.StandardMethodCodec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import nfc.pigeon.NfcFlutterApi;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNfcAdapter;

final class FlutterBitsHost {
    private static final List<String> TECHS = Arrays.asList("", "NfcA", "NfcB", "IsoDep", "NfcF", "NfcV", "Ndef",
            "NdefFormatable", "MifareClassic", "MifareUltralight", "NfcBarcode");
    private static int nfcLogs;

    private FlutterBitsHost() {
    }

    /** Runs one of this part's commands; false if the command is not one of them. */
    static boolean command(String line, Activity activity, DartExecutor dart) throws Exception {
        String[] w = line.split("\\s+");
        switch (w[0]) {
            case "device-nfc":
                ShadowNfcAdapter.setNfcHardwareExists(true);
                shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
                break;
            case "camera": {
                CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
                ShadowCameraCharacteristics camera = shadowOf(characteristics);
                camera.set(CameraCharacteristics.LENS_FACING, w[2].equals("front")
                        ? CameraCharacteristics.LENS_FACING_FRONT : CameraCharacteristics.LENS_FACING_BACK);
                camera.set(CameraCharacteristics.SENSOR_ORIENTATION, Integer.parseInt(w[3]));
                String[] size = w[4].split("x");
                camera.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, Integer.parseInt(size[0]), Integer.parseInt(size[1])));
                camera.set(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE, new Range<>(Float.parseFloat(w[5]), Float.parseFloat(w[6])));
                camera.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, Float.parseFloat(w[6]));
                shadowOf(RuntimeEnvironment.getApplication().getSystemService(CameraManager.class)).addCamera(w[1], characteristics);
                break;
            }
            case "rotate": {
                Configuration config = new Configuration(activity.getResources().getConfiguration());
                config.orientation = w[1].equals("land") ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;
                int degrees = Integer.parseInt(w[2]);
                shadowOf(activity.getSystemService(WindowManager.class).getDefaultDisplay())
                        .setRotation(Arrays.asList(0, 90, 180, 270).indexOf(degrees) + Surface.ROTATION_0);
                configure(activity, config);
                break;
            }
            case "locales": {
                Configuration config = new Configuration(activity.getResources().getConfiguration());
                config.setLocales(LocaleList.forLanguageTags(w[1]));
                configure(activity, config);
                break;
            }
            case "handle":
                dart.setDartMessageHandler(w[1], (message, reply) -> {
                    MethodCall call = StandardMethodCodec.INSTANCE.decodeMethodCall(message);
                    System.out.println("  dart got " + call.method + " " + call.arguments);
                    reply.reply(StandardMethodCodec.INSTANCE.encodeSuccessEnvelope(null));
                });
                break;
            case "resolve": {
                List<String> strings = new ArrayList<>();
                for (int i = 1; i < w.length; i++) {
                    Locale locale = Locale.forLanguageTag(w[i].replace('_', '-'));
                    strings.addAll(Arrays.asList(locale.getLanguage(), locale.getCountry(), locale.getScript()));
                }
                String[] resolved = ((MainActivity) activity).getFlutterEngine()
                        .computePlatformResolvedLocale(strings.toArray(new String[0]));
                System.out.println("  resolved " + Arrays.toString(resolved));
                break;
            }
            case "nfc-dart": {
                MessageCodec<Object> codec = NfcFlutterApi.Companion.getCodec();
                Object reply = line.endsWith("none") ? null : new ObjectMapper().readValue(line.split("\\s+", 2)[1], List.class);
                for (String method : Arrays.asList("onAdapterStateChanged", "onTagDiscovered")) {
                    dart.setDartMessageHandler("dev.flutter.pigeon.nfc_manager.PigeonFlutterApi." + method, reply == null ? null
                            : (message, r) -> {
                                System.out.println("  dart got " + method + " " + codec.decodeMessage(message));
                                r.reply(codec.encodeMessage(reply));
                            });
                }
                break;
            }
            case "nfc-state":
                activity.sendBroadcast(new Intent(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED).putExtra(NfcAdapter.EXTRA_ADAPTER_STATE,
                        w[1].equals("on") ? NfcAdapter.STATE_ON : NfcAdapter.STATE_OFF));
                ShadowLooper.idleMainLooper();
                nfcResults();
                break;
            case "nfc-tag": {
                int[] techs = new int[w.length - 2];
                Bundle[] extras = new Bundle[techs.length];
                for (int i = 0; i < techs.length; i++) {
                    techs[i] = TECHS.indexOf(w[i + 2]) + TagTechnology.NFC_A - 1;
                    extras[i] = new Bundle();
                }
                byte[] id = new byte[w[1].length() / 2];
                for (int i = 0; i < id.length; i++) {
                    id[i] = (byte) Integer.parseInt(w[1].substring(2 * i, 2 * i + 2), 16);
                }
                shadowOf(NfcAdapter.getDefaultAdapter(activity)).dispatchTagDiscovered(Tag.createMockTag(id, techs, extras, 0));
                nfcResults();
                break;
            }
            default:
                return false;
        }
        return true;
    }

    /** As the system does for a change the activity handles: new configuration, callback, broadcast. */
    private static void configure(Activity activity, Configuration config) {
        activity.getResources().updateConfiguration(config, activity.getResources().getDisplayMetrics());
        activity.onConfigurationChanged(config);
        activity.sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
    }

    /** What the nfc_manager plugin logged of Dart's answers. */
    private static void nfcResults() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("NfcManagerPlugin");
        for (; nfcLogs < logs.size(); nfcLogs++) {
            System.out.println("  plugin got " + logs.get(nfcLogs).msg);
        }
    }
}
