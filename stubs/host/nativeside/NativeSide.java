/*
 * The start: plays the game's native side and the device under Robolectric.
 *   mvn -q test -Dtest=NativeSide -Dsignals=stubs/signals.txt [-Daccount=player@example.com]
 * It registers the billing service stand-in as the Play Store's billing service, with -Daccount
 * installs Google Play services and adds that Google account, starts the app, then sends each line
 * of the signals file ("CODE PARAM", PARAM in Plugin's text form) through Plugin.sendSignal and
 * prints what came back: signals, started activities and dialogs.
 */
package nativeside;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.android.vending.billing.BillingService;
import com.syreza.dependent.BaseActivity;
import com.syreza.shared.Plugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class NativeSide {
	AlertDialog shown = null;

	@Test
	public void run() throws Exception {
		ShadowLog.stream = System.out;
		Application app = RuntimeEnvironment.getApplication();
		bindBilling(app, new BillingService(app));
		String account = System.getProperty("account");
		if (account != null) {
			installPlayServices(app);
			addAccount(app, account);
		}

		System.out.println("== start");
		ActivityController<BaseActivity> controller = Robolectric.buildActivity(BaseActivity.class).setup();
		print(controller.get());
		for (String line : Files.readAllLines(Paths.get(System.getProperty("signals", "stubs/signals.txt")), StandardCharsets.UTF_8)) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) continue;
			String[] parts = line.split(" ", 2);
			System.out.println("== " + line);
			Plugin.sendSignal(Integer.parseInt(parts[0]), parts.length > 1 ? parts[1].getBytes(StandardCharsets.UTF_8) : null);
			print(controller.get());
		}
		System.out.println("== stop");
		controller.pause().stop().destroy();
		print(controller.get());
	}

	/** Registers the billing service stand-in as the Play Store's billing service. */
	public static void bindBilling(Application app, BillingService billing) {
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName("com.android.vending", "BillingService"), billing);
	}

	public static void installPlayServices(Application app) {
		PackageInfo gms = new PackageInfo();
		gms.packageName = "com.google.android.gms";
		shadowOf(app.getPackageManager()).installPackage(gms);
	}

	public static void addAccount(Application app, String name) {
		shadowOf(AccountManager.get(app)).addAccount(new Account(name, "com.google"));
	}

	void print(BaseActivity activity) {
		shadowOf(Looper.getMainLooper()).idle();
		for (int i = 0; i < ShadowPlugin.codes.size(); i++) {
			System.out.println("notifySignal " + ShadowPlugin.codes.get(i) + " " + Plugin.deserialize(ShadowPlugin.params.get(i)));
		}
		ShadowPlugin.clear();
		ShadowActivity.IntentForResult started;
		while ((started = shadowOf(activity).getNextStartedActivityForResult()) != null) {
			System.out.println("started " + started.intent + " " + started.intent.getExtras() + (started.requestCode < 0 ? "" : " for request " + started.requestCode));
		}
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog != this.shown) {
			this.shown = dialog;
			System.out.println("dialog " + shadowOf(dialog).getMessage());
		}
	}
}
