/*
 * Runs a four-page, forward-only setup wizard that fills one Printers record and saves it. Leaving
 * page 0 reads the chosen model. Reaching page 2 either lists paired Bluetooth devices or starts
 * network discovery, where a scheduler calls run every DISCOVERY_INTERVAL ms and posts each result
 * list to the main thread as an UpdateListThread. Leaving page 2 reads the paper and line settings
 * and may open a network receipt printer in the background through setPrinters. onDonePressed
 * stores the record only if its name is unused, while the discovery future, scheduler and Finder
 * search are shared state that findStart replaces and onDestroy tears down.
 */
package com.pelvizo.libs.pos2;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.activeandroid.query.Select;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.epson.eposprint.BatteryStatusChangeEventListener;
import com.epson.eposprint.Print;
import com.epson.eposprint.StatusChangeEventListener;
import com.epson.epsonio.DeviceInfo;
import com.epson.epsonio.EpsonIoException;
import com.epson.epsonio.Finder;
import com.github.paolorotolo.appintro.AppIntro;
import com.github.paolorotolo.appintro.AppIntroViewPager;
import com.pelvizo.libs.pos2.bluetoothlab.BluetoothHelper;
import com.pelvizo.libs.pos2.models.Printers;
import com.pelvizo.libs.pos2.printer_wizard.PrinterWizard1;
import com.pelvizo.libs.pos2.printer_wizard.PrinterWizard2;
import com.pelvizo.libs.pos2.printer_wizard.PrinterWizard3;
import com.pelvizo.libs.pos2.printer_wizard.PrinterWizard4;
import com.pelvizo.libs.pos2.utils.ShowMsg;

import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Presenter of wizard to add new printers 
 */
public class PrintWizardActivity extends AppIntro implements Runnable, StatusChangeEventListener, BatteryStatusChangeEventListener{
	/**
	 * Looked up from page 1 each time page 2 is selected and read later by UpdateListThread; both
	 * stay null until page 2 is first reached.
	 */
	CheckBox checkBox;
	TextView device_name;
	/**
	 * The scheduler runs the discovery polling, and future is the handle of the current poll so it
	 * can be cancelled before a new search or on destroy.
	 */
	ScheduledExecutorService scheduler;
	/**
	 * Created while the activity is constructed on the main thread, so the lists posted by run are
	 * processed there.
	 */
	Handler handler = new Handler();
	ScheduledFuture<?> future;
	/**
	 * Serves both as the delay between polls and as the sleep step while waiting for a cancelled
	 * poll to finish.
	 */
	static final int DISCOVERY_INTERVAL = 500;
	private MaterialDialog searchDialog;
	private ProgressDialog pDialog;
	private Printers printer;
	/**
	 * Never reassigned in this class, so findStart always takes its case 0 branch and discovered
	 * printers get devtype 0.
	 */
	private int dev_type = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addSlide(new PrinterWizard1());
		addSlide(new PrinterWizard2());
		addSlide(new PrinterWizard3());
		addSlide(new PrinterWizard4());
		setVibrate(true);
		setVibrateIntensity(30);
		setGoBackLock(true);
		pager.setPagingEnabled(false);
		// The defaults describe a network printer (type 2) with 80 mm paper; choosing the
		// Bluetooth model on page 0 overrides them.
		printer = new Printers();
		printer.setActive(false);
		printer.setWidth_of_paper(80);
		printer.setPrinter_type(2);
		printer.setCodepage("CP852");
		final AppIntroViewPager pager = getPager();
		pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				// position is the page just shown, so position-1 is the page the user left, and
				// each case reads that page's views.
				switch(position){
				case 1:
					RadioButton epson = (RadioButton) fragments.get(position-1).getView().findViewById(R.id.epson);
					RadioButton smablebt = (RadioButton) fragments.get(position-1).getView().findViewById(R.id.smablebt);
					// If neither button is checked, the defaults from onCreate stay; the first
					// branch sets only model and devtype.
					if(epson.isChecked())
					{   
						printer.setPrinter_model("TM-T20");
						printer.setDevtype(0);
					}
					if(smablebt.isChecked())
					{   
						printer.setPrinter_model("Smable BT");
						printer.setDevtype(1);
						printer.setWidth_of_paper(58);
						printer.setAmount_chars_on_line(32);
						printer.setPrinter_type(1);
						printer.setCodepage("UTF-8");
						
					}
					break;
				case 2:
					
					checkBox = (CheckBox) fragments.get(position-1).getView().findViewById(R.id.auto);
					device_name = (TextView) fragments.get(position-1).getView().findViewById(R.id.device_name);
					// The value set on page 0 picks the connection: 1 lists Bluetooth pairings, 2
					// searches the network.
					switch(printer.getPrinter_type()){
					
					case 1:
						final BluetoothHelper helper = BluetoothHelper.instance();
						ArrayList<String> attached = new ArrayList<String>();
						// Items keep the order of getPairedDevices, so which in onSelection
						// indexes that same list when it is read again.
						for (BluetoothDevice cn : helper.getPairedDevices()) {
							attached.add(cn.getName());
						}

						new MaterialDialog.Builder(PrintWizardActivity.this)
						.title("Nalezeno")
						.items(attached)
						.content(
								"Nechce se najít? Zkontrolujte zda máte"
										+ " tiskárnu spárovanou s pokladnou."
								)
						.neutralText("Zpět")
						.canceledOnTouchOutside(false)
						.cancelable(false)
						.itemsCallback(
								new MaterialDialog.ListCallback() {

									@Override
									public void onSelection(
											MaterialDialog dialog,
											View view, int which,
											CharSequence text) {
										printer.setMac_adress(helper.getPairedDevices().get(which).getAddress());
									    printer.setPrinter_name(helper.getPairedDevices().get(which).getName());
									    printer.setDevice_name(helper.getPairedDevices().get(which).getName());
										// The Bluetooth connection opens as soon as a device is
										// picked, which is why page 3 opens only network printers.
										BluetoothHelper.instance()
										.connectTo(helper.getPairedDevices().get(which));
										dialog.dismiss();
										
									
									}
								})
						.onNeutral(
								new MaterialDialog.SingleButtonCallback() {

									@Override
									public void onClick(
											@NonNull MaterialDialog dialog,
											@NonNull DialogAction which) {
										// Returning to the first page (index 0) lets the user pick
										// the printer model again.
										pager.setCurrentItem(0);
										dialog.dismiss();
									}

								})

						.show();

						break;

					case 2:
						// A fresh scheduler is needed on every visit, because findStart does
						// nothing while scheduler is null; the one of an earlier visit is shut down.
						if (scheduler != null) {
							scheduler.shutdown();
						}
						scheduler = Executors.newSingleThreadScheduledExecutor();
						findStart();

						final String title = "Hledám tiskárnu...";
						String content = "Nechce se najít? Zkontrolujte zda je tiskárna ve stejné internetové síti jako pokladna.";
						searchDialog = new MaterialDialog.Builder(PrintWizardActivity.this)
						.title(title)
						.content(content)
						.progress(true,
								0) // indeterminate
						.neutralText("Zpět")
						.canceledOnTouchOutside(false)
						.cancelable(false)

						.onNeutral(
								new MaterialDialog.SingleButtonCallback() {

									@Override
									public void onClick(
											@NonNull MaterialDialog dialog,
											@NonNull DialogAction which) {
										pager.setCurrentItem(0);
										dialog.dismiss();
									}

								})

						.show();
						break;
					}
					
					break;
				case 3:
					RadioGroup clip_to = (RadioGroup) fragments.get(position-1).getView().findViewById(R.id.clip_to);
					RadioButton selectRadio = (RadioButton) fragments.get(position-1).getView().findViewById(clip_to.getCheckedRadioButtonId());
					RadioGroup printer_amount_char_on_line = (RadioGroup) fragments.get(position-1).getView().findViewById(R.id.printer_amount_char_on_line);
					RadioButton selectRadioAmount = (RadioButton) fragments.get(position-1).getView().findViewById(printer_amount_char_on_line.getCheckedRadioButtonId());
					CheckBox active = (CheckBox) fragments.get(position-1).getView().findViewById(R.id.active);
					// The hint texts of the checked buttons carry the numbers; for example a
					// clip_to hint of "1" gives setClip_to(1), which together with an active
					// network printer starts setPrinters below.
					printer.setClip_to(Integer.parseInt(selectRadio.getHint().toString()));
					printer.setAmount_chars_on_line(Integer.parseInt(selectRadioAmount.getHint().toString()));
					// Only turns active on; an unchecked box leaves the false set in onCreate.
					if(active.isChecked()){
						printer.setActive(true);
					}
					switch(printer.getPrinter_type()){

					// Only network printers are opened here, and only an active receipt printer,
					// as the connection is the receipt printer's. A Bluetooth printer was already
					// connected when it was picked on page 2.
					case 2:
						if (printer.getClip_to() == 1 && printer.isActive())
							new setPrinters().execute(printer);
						break;

					}
					break;
				default:


				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}});

	}
	@Override
	public void onDonePressed(Fragment currentFragment) {
		// Index 3 is the last page; trimming makes " A " and "A" count as the same name.
		TextView printer_name = (TextView) fragments.get(3).getView().findViewById(R.id.printer_name);
		printer.setPrinter_name(printer_name.getText().toString().trim());
		// executeSingle yields null when no stored printer has this name, which is the only case
		// that saves.
		Printers sameName = new Select().from(Printers.class).where("printer_name =?", printer.getPrinter_name()).executeSingle();
		if(sameName == null)
		{
			printer.save();
			finish();
		}else {
			Toast.makeText(PrintWizardActivity.this, "Název je již použit", Toast.LENGTH_SHORT).show();
		}
		// Called in both branches, including after finish.
		super.onDonePressed(currentFragment);
	}

	@Override
	public void onSkipPressed(Fragment currentFragment) {
		// Leaves without saving, so the record built so far is dropped.
		finish();
		super.onSkipPressed(currentFragment);
	}

	@Override
	protected void onDestroy() {
		// cancel(false) lets a running poll complete; the loop waits in 500 ms steps until it is
		// done, and an interrupt ends the wait early.
		if (future != null) {
			future.cancel(false);
			while (!future.isDone()) {
				try {
					Thread.sleep(DISCOVERY_INTERVAL);
				} catch (Exception e) {
					break;
				}
			}
			future = null;
		}
		if (scheduler != null) {
			scheduler.shutdown();
			scheduler = null;
		}

		for (;;) { // Retry Finder.stop while it is still processing.
			try {
				Finder.stop();
				break;
			} catch (EpsonIoException e) {

				// Only status 7 is retried; any other status gives up and destruction continues.
				if (e.getStatus() == 7) {
					continue;
				} else {
					break;
				}
			}
		}

		super.onDestroy();
	}
	
	/**
	 * Restarts discovery by stopping the previous search, cancelling the previous poll, starting a
	 * new search and scheduling run; does nothing while scheduler is null.
	 */
	private void findStart() {
		if (scheduler != null) {
			
			// Once Finder.stop stops throwing status 7, the body reaches a return on every path,
			// so it runs once; other exceptions from stop are ignored and the search still starts.
			for (;;) { // Retry Finder.stop while it is still processing.
				try {
					Finder.stop();
				} catch (EpsonIoException e) {
					if (e.getStatus() == 7) {
						continue;
					}
				}
				if (future != null) {
					future.cancel(false);
					while (!future.isDone()) {
						try {
							Thread.sleep(DISCOVERY_INTERVAL);
						} catch (Exception e) {
							break;
						}
					}
					future = null;
				}
				try {
					// dev_type chooses the Finder.start arguments; for a value other than 0 or 2
					// no search starts but polling is still scheduled.
					switch (dev_type) {
					case 0:
						Finder.start(PrintWizardActivity.this, 257,
								"255.255.255.255");
						break;
					case 2:
						Finder.start(PrintWizardActivity.this, 259,
								null);
						break;
					}

				} catch (Exception e) {
					// On failure no poll is scheduled, and the search dialog stays open until its
					// neutral button is pressed.
					ShowMsg.showException(e, "start", PrintWizardActivity.this);

					return;
				}
				// Zero initial delay polls at once; the fixed delay counts from the end of each
				// run.
				future = scheduler.scheduleWithFixedDelay(PrintWizardActivity.this, 0,
						DISCOVERY_INTERVAL, TimeUnit.MILLISECONDS);
				return;
			}
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.epson.eposprint.StatusChangeEventListener#onStatusChangeEvent(java
	 * .lang.String, int)
	 */
	@Override
	public void onStatusChangeEvent(final String deviceName, final int status) {
		// Listener callbacks can arrive off the main thread, so the message is shown through
		// runOnUiThread.
		runOnUiThread(new Runnable() {
			public synchronized void run() {
				ShowMsg.showStatusChangeEvent(deviceName, status, PrintWizardActivity.this);
			}
		});
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.epson.eposprint.BatteryStatusChangeEventListener#
	 * onBatteryStatusChangeEvent(java.lang.String, int)
	 */
	@Override
	public void onBatteryStatusChangeEvent(final String deviceName, final int battery) {
		runOnUiThread(new Runnable() {
			public synchronized void run() {
				ShowMsg.showBatteryStatusChangeEvent(deviceName, battery, PrintWizardActivity.this);
			}
		});
	}

	@Override
	public synchronized void run() {
		try {
			DeviceInfo[] deviceList = Finder.getDeviceInfoList(-2);
			handler.post(new UpdateListThread(deviceList));
		} catch (Exception e) {
		}
	}

	/**
	 * Though it extends Thread, it is only posted to handler, so its run executes on the main
	 * thread and no thread is started.
	 */
	class UpdateListThread extends Thread {
		DeviceInfo[] list;
		public UpdateListThread(DeviceInfo[] listDevices){
			this.list = listDevices;
		}

		@Override
		public void run() {
			if (list != null) {
				for(int i=0; i < list.length; i++){
					// In auto mode every listed device is accepted; with two devices both show a
					// toast and the second overwrites the first. Otherwise only a device name
					// equal to the typed text is taken.
					if (checkBox.isChecked()) {

						printer.setPrinter_name(list[i].getPrinterName());
						printer.setPrinter_model("TM-T20");
						printer.setDevice_name(list[i].getDeviceName());
						printer.setDevtype(dev_type);
						printer.setMac_adress(list[i].getMacAddress());
						Toast.makeText(PrintWizardActivity.this,
								"Tiskárna " + list[i].getPrinterName() + " nalezena na "
										+ list[i].getDeviceName(),
										Toast.LENGTH_LONG).show();
						// searchDialog is assigned later in the same onPageSelected call, but this
						// posted code runs only after that call returns.
						if (searchDialog.isShowing())
							searchDialog.dismiss();
						try {
							// Only the search stops; the scheduled poll keeps running until
							// findStart on a later visit or onDestroy cancels it.
							Finder.stop();
						} catch (EpsonIoException fe) {
							fe.printStackTrace();
						}

					} else {
						if (device_name.getText().toString().equals(list[i].getDeviceName())) {
							printer.setPrinter_name(list[i].getPrinterName());
							printer.setPrinter_model("TM-T20");
							printer.setDevice_name(list[i].getDeviceName());
							printer.setDevtype(dev_type);
							printer.setMac_adress(list[i].getMacAddress());
									Toast.makeText(PrintWizardActivity.this,
											"Tiskárna " + list[i].getPrinterName() + " nalezena na "
													+ list[i].getDeviceName(),
													Toast.LENGTH_LONG).show();
									if (searchDialog.isShowing())
										searchDialog.dismiss();
									try {
										Finder.stop();
									} catch (EpsonIoException fe) {
										fe.printStackTrace();
									}
						} 
					}
				}
			}

		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
	
	/**
	 * Opens the chosen network printer off the main thread and hands it to MainBackofficeActivity.
	 */
	class setPrinters extends AsyncTask<Printers, String, String> {

		
		@Override
		protected void onPreExecute(){
			pDialog = new ProgressDialog(PrintWizardActivity.this);
			pDialog.setMessage("Spouštím tiskárnu...");
			pDialog.setCancelable(false);
			pDialog.show();
			super.onPreExecute();
		}
		
		
		
		@Override
		protected String doInBackground(Printers... args) {
			// This local shadows the printer field; args[0] is the wizard's record.
			Print printer = new Print(PrintWizardActivity.this);
			try {
				printer.openPrinter(args[0].getDevtype(), args[0].getDevice_name(), 1, -2, -2);
			} catch (Exception e) {
				// On failure nothing is handed over and the wizard continues without notice; the
				// dialog is still dismissed in onPostExecute.
				return null;
			}
			MainBackofficeActivity.setPrinter(printer);
			return null;
		}
		@Override
		protected void onPostExecute(String result) {
			if(pDialog.isShowing())
				pDialog.dismiss();

		}
		
		


	}


}
