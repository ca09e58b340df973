/*
 * Checks a licence at startup and then again on a schedule, ending the JVM with status -1 whenever
 * a check fails. start checks once right away and logs the full licence info before it schedules
 * anything, while startPermanentCheck only schedules. Each scheduled run calls
 * LicenceService.killOnFailCheck, which reloads the licence file and verifies it again. A replaced
 * or newly expired file is therefore caught on the next run.
 */
package de.taldania.pd.common.license;

import de.taldania.pd.common.multithreading.ExecutionManagerScheduled;
import de.taldania.pd.common.multithreading.ManagedTask;
import de.taldania.pd.common.multithreading.ManagedTaskException;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicenceCheckService extends ManagedTask<Void> {

	private static final Logger LOGGER = LoggerFactory.getLogger(LicenceCheckService.class);

	private final String productID;
	private final String licencefilePath;

	private LicenceCheckService(String productID, String licencefilePath) {
		this.productID = productID;
		this.licencefilePath = licencefilePath;
	}

	@Override
	public Void execute() throws ManagedTaskException {
		LicenceService.killOnFailCheck(productID, licencefilePath);

		return null;
	}

	@Override
	public String getName() {
		return "Licence_check";
	}

	@Override
	public void stop() {

	}

	public static void start(final ExecutionManagerScheduled executionManager, final String productID, final String licencefilePath) {

		try {
			LOGGER.info(LicenceService.check(productID, licencefilePath).getLicenceInfo());
		} catch (final LicenceException e) {
			LOGGER.error(e.getMessage(), e);
			System.exit(-1);
		}

		// This point is reached only after the immediate check passed, because a LicenceException
		// exits the process first.
		executionManager.scheduleSequential(new LicenceCheckService(productID, licencefilePath), 1L, 1L, TimeUnit.HOURS);
	}

	public static void startPermanentCheck(final ExecutionManagerScheduled executionManager, final String productID,
			final String licencefilePath) {
		LOGGER.info("Starting permanent Licence Check.");
		executionManager.scheduleSequential(new LicenceCheckService(productID, licencefilePath), 1L, 1L, TimeUnit.HOURS);
	}

}
