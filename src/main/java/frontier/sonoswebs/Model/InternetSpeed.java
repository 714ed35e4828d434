/*
 * Measures download throughput on a background thread and maps it to a coarse Utils.networkSpeed
 * level. One lazily created instance owns a single SpeedTestSocket. testSpeed registers this
 * object as the socket's listener and starts a download capped at 1000 ms. onCompletion then
 * classifies the reported rate; error and progress callbacks change nothing.
 */
package frontier.sonoswebs.Model;

import fr.bmartel.speedtest.SpeedTestReport;
import fr.bmartel.speedtest.SpeedTestSocket;
import fr.bmartel.speedtest.inter.ISpeedTestListener;
import fr.bmartel.speedtest.model.SpeedTestError;

import frontier.sonoswebs.Utils;

public class InternetSpeed implements ISpeedTestListener {

    private static final String mediaUrl = "";
    private final SpeedTestSocket speedTestSocket;
    private static InternetSpeed sharedInstance = null;

    public static InternetSpeed getInstance() {
        if (sharedInstance == null) {
            sharedInstance = new InternetSpeed();
        }
        return sharedInstance;
    }

    private InternetSpeed() {
        speedTestSocket = new SpeedTestSocket();
    }

    public void testSpeed() {
        // The download runs off the calling thread so a UI caller is not blocked while the test
        // runs.
        new Thread(() -> {
            speedTestSocket.addSpeedTestListener(InternetSpeed.this);
            speedTestSocket.startFixedDownload(mediaUrl, 1000);
        }).start();
    }

    @Override
    public void onCompletion(SpeedTestReport report) {
        // For example, 24,000,000 bit/s divided by 8,000,000 gives 3.0.
        double networkSpeed = (report.getTransferRateBit().doubleValue()) / (1000 * 1000 * 8);	// Bits => MegaBytes
        // With the example value of 3.0, this first test fails and the next one matches, so the
        // result is Mid. Values below 2.0 give Low, and values of 5.0 or more give High.
        if (networkSpeed < 2.0) {
            Utils.networkSpeed = Utils.NetworkSpeed.Low;
        } else if (networkSpeed < 5.0) {
            Utils.networkSpeed = Utils.NetworkSpeed.Mid;
        } else {
            Utils.networkSpeed = Utils.NetworkSpeed.High;
        }
    }

    @Override
    public void onError(SpeedTestError speedTestError, String errorMessage) {

    }

    @Override
    public void onProgress(float percent, SpeedTestReport report) {

    }
}
