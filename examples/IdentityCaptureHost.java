// The world around the identity SDK's capture for the example driver (examples/identity-capture.script);
// DartSideDriver hands it the commands it does not know. One a line (files relative to the script):
//   nfc-enabled <on|off>                the user switches NFC on or off (device-nfc gives the device NFC)
//   csca <file.pem>                     the SDK's list of CSCA certificates (as its backend delivers it)
//   passport <file.properties>          a passport issued from this description is held to the phone:
//                                       its chip is in the reader's field and the reader sees its tag
//   no-passport                         the passport is taken away
//   cdn <folder>                        the CDN stand-in serves the folder's files; the SDK's cdn setting
//                                       points at it
//   camera-sees <image> <frames>        the camera sees the image for this many frames, 100 ms apart
//   consents <json> | tap <row>         the SDK's consent list (ConsentListAdapter) shows on the activity
//                                       with these items ([{"type":"ACTIVE|PASSIVE","text":"<html>"}], the
//                                       active ones not given yet); or the user toggles a row's switch.
//                                       Each change and each row's state are printed
//   help-animation <seconds>            the help animation the SDK plugin played last is shown for this long;
//                                       each step it reaches is printed (the face animation's states, the NFC
//                                       animation's views as they appear), then it is closed
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import androidx.constraintlayout.motion.widget.MotionLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixrerex.core.environment.Environment;
import com.ixrerex.defaultui.R;
import com.ixrerex.defaultui.view.ConsentListAdapter;
import com.ixrerex.jumiomobilesdk.MobileSdkPlugin;
import com.ixrerex.sdk.consent.IxrerexConsentItem;
import com.ixrerex.sdk.enums.IxrerexConsentType;
import com.selnenix.bitopronew.MainActivity;
import device.camera.Camera;
import device.passport.PassportChip;
import ixrerex.nfc.StateMachine;
import java.io.FileReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import javax.security.auth.Destroyable;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import servers.CdnServer;

final class IdentityCaptureHost {
    private static CdnServer cdn;
    private static RecyclerView consents;

    private IdentityCaptureHost() {
    }

    /** Runs one of this part's commands; false if the command is not one of them. */
    static boolean command(String line, Path base, Activity activity) throws Exception {
        String[] w = line.split("\\s+");
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication());
        switch (w[0]) {
            case "nfc-enabled":
                shadowOf(adapter).setEnabled(w[1].equals("on"));
                break;
            case "csca":
                Files.copy(base.resolve(w[1]), Environment.getDataDirectory(RuntimeEnvironment.getApplication()).toPath()
                        .resolve(StateMachine.CSCA_FILE), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                break;
            case "passport": {
                Properties passport = new Properties();
                try (FileReader in = new FileReader(base.resolve(w[1]).toFile())) {
                    passport.load(in);
                }
                Path folder = base.resolve(w[1]).getParent();
                X509Certificate csca = (X509Certificate) CertificateFactory.getInstance("X.509")
                        .generateCertificate(Files.newInputStream(folder.resolve(passport.getProperty("csca"))));
                String key = Files.readString(folder.resolve(passport.getProperty("cscaKey"))).replaceAll("-----[^-]+-----|\\s", "");
                PrivateKey cscaKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(key)));
                PassportChip chip = PassportChip.issue(passport.getProperty("mrz"), passport.getProperty("dateOfBirth"),
                        passport.getProperty("placeOfBirth"), passport.getProperty("issuingAuthority"), passport.getProperty("dateOfIssue"),
                        Files.readAllBytes(folder.resolve(passport.getProperty("face"))), csca, cscaKey);
                PassportChip.present(chip);
                // the reader mode the SDK asked for is on after its 250 ms delay
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
                System.out.println("  passport " + passport.getProperty("mrz").substring(0, 44) + " on the reader (reader mode "
                        + (shadowOf(adapter).isInReaderMode() ? "on" : "off") + ")");
                shadowOf(adapter).dispatchTagDiscovered(Tag.createMockTag(new byte[] {4, 1, 2, 3}, new int[] {3}, new Bundle[] {new Bundle()}, 0L));
                break;
            }
            case "no-passport":
                PassportChip.present(null);
                break;
            case "cdn":
                if (cdn != null) {
                    cdn.close();
                }
                cdn = new CdnServer(base.resolve(w[1]).toFile());
                System.setProperty("ixrerex.cdn", cdn.baseUrl());
                System.out.println("  CDN at " + cdn.baseUrl());
                break;
            case "camera-sees": {
                java.awt.image.BufferedImage file = javax.imageio.ImageIO.read(base.resolve(w[1]).toFile());
                int[] pixels = file.getRGB(0, 0, file.getWidth(), file.getHeight(), null, 0, file.getWidth());
                Bitmap image = Bitmap.createBitmap(pixels, file.getWidth(), file.getHeight(), Bitmap.Config.ARGB_8888);
                int frames = Integer.parseInt(w[2]);
                int seen = 0;
                for (int i = 0; i < frames; i++) {
                    if (Camera.show(image)) {
                        seen++;
                    }
                    // the frame is processed off the main thread and its updates posted back to it
                    for (int k = 0; k < 10; k++) {
                        Thread.sleep(20);
                        ShadowLooper.idleMainLooper();
                    }
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                }
                System.out.println("  camera showed " + w[1] + " (" + image.getWidth() + "x" + image.getHeight() + ") in " + seen + " frames");
                break;
            }
            case "consents":
                if (w[1].equals("tap")) {
                    View toggle = consents.getChildAt(Integer.parseInt(w[2])).findViewById(R.id.btn_consent_switch);
                    System.out.println("  the user taps row " + w[2] + (toggle.getVisibility() == View.VISIBLE ? "'s switch" : ": it shows no switch"));
                    if (toggle.getVisibility() == View.VISIBLE) {
                        toggle.performClick();
                    }
                } else {
                    List<IxrerexConsentItem> items = new ArrayList<>();
                    for (Map<?, ?> item : new ObjectMapper().readValue(line.split("\\s+", 2)[1], Map[].class)) {
                        items.add(new IxrerexConsentItem((String) item.get("text"), IxrerexConsentType.valueOf((String) item.get("type"))));
                    }
                    consents = new RecyclerView(activity);
                    consents.setLayoutManager(new LinearLayoutManager(activity));
                    consents.setAdapter(new ConsentListAdapter(items, items.stream().filter(i -> i.getType() == IxrerexConsentType.ACTIVE).toList(),
                            (item, checked) -> {
                                System.out.println("  " + item.getType() + " consent " + (checked ? "given" : "withdrawn") + ": "
                                        + item.spannedTextWithLinkColor(0));
                                return kotlin.Unit.INSTANCE;
                            }));
                    activity.addContentView(consents, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    System.out.println("  " + activity.getClass().getSimpleName() + " shows the consent list");
                }
                for (int row = 0; row < consents.getChildCount(); row++) {
                    TextView text = consents.getChildAt(row).findViewById(R.id.tv_consent_item);
                    Switch toggle = consents.getChildAt(row).findViewById(R.id.btn_consent_switch);
                    System.out.println("  row " + row + " | " + (text.getVisibility() == View.VISIBLE ? "\"" + text.getText() + "\"" : "(no text)") + " | "
                            + (toggle.getVisibility() == View.VISIBLE ? "switch " + (toggle.isChecked() ? "on" : "off") : "no switch"));
                }
                break;
            case "help-animation": {
                ViewGroup shown = ((MobileSdkPlugin) ((MainActivity) activity).getFlutterEngine().getPlugins().get(MobileSdkPlugin.class))
                        .getHelpAnimationView();
                View content = shown.getChildAt(0);
                String state = null;
                List<View> visible = new ArrayList<>();
                for (long ms = 0; ms <= Long.parseLong(w[1]) * 1000; ms += 50) {
                    List<String> steps = new ArrayList<>();
                    if (content instanceof MotionLayout) {
                        String now = content.getResources().getResourceEntryName(((MotionLayout) content).getCurrentState());
                        if (!now.equals(state)) {
                            steps.add(state = now);
                        }
                    } else {
                        for (View image : images(content, new ArrayList<>())) {
                            if (image.getAlpha() > 0 && !visible.contains(image)) {
                                visible.add(image);
                                steps.add(image.getResources().getResourceEntryName(image.getId()));
                            } else if (image.getAlpha() == 0) {
                                visible.remove(image);
                            }
                        }
                    }
                    if (!steps.isEmpty()) {
                        System.out.printf("  help animation %.2f s: %s%n", ms / 1000.0, String.join(", ", steps));
                    }
                    // 50 ms of the animation's frames (they move the clock on) and other tasks
                    for (long end = SystemClock.uptimeMillis() + 50; SystemClock.uptimeMillis() < end; ) {
                        if (shadowOf(Looper.getMainLooper()).isIdle()) {
                            ShadowSystemClock.advanceBy(Duration.ofMillis(1));
                        } else {
                            shadowOf(Looper.getMainLooper()).runOneTask();
                        }
                    }
                }
                // the host closes the animation; the NFC part leaves its animator on the view
                if (shown.getTag() instanceof Destroyable) {
                    ((Destroyable) shown.getTag()).destroy();
                }
                break;
            }
            default:
                return false;
        }
        return true;
    }

    /** The image views (with ids) in the view's tree. */
    private static List<View> images(View view, List<View> found) {
        if (view instanceof ImageView && view.getId() != View.NO_ID) {
            found.add(view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                images(((ViewGroup) view).getChildAt(i), found);
            }
        }
        return found;
    }
}
