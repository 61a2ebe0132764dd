package com.ti.ccstudio.project.ui.views.tests;

import org.eclipse.ui.IStartup;
import org.eclipse.ui.PlatformUI;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * Runs the tests on the workbench once it has started, prints "N passed, N failed" and ends the
 * IDE: with 1 when a test failed, or when they have not ended within five minutes.
 */
public class TestRunner implements IStartup {
	@Override
	public void earlyStartup() {
		final Thread watchdog = new Thread(() -> {
			try {
				Thread.sleep(5 * 60 * 1000);
			} catch (InterruptedException e) {
				// Ends the IDE all the same.
			}
			System.out.println("The tests did not end in time.");
			Runtime.getRuntime().halt(1);
		});
		watchdog.setDaemon(true);
		watchdog.start();
		PlatformUI.getWorkbench().getDisplay().asyncExec(() -> {
			final Result result = new JUnitCore().run(MemoryAllocationViewTest.class);
			for (final Failure failure : result.getFailures()) {
				System.out.println(failure.getTestHeader() + ": " + failure.getTrace());
			}
			System.out.println();
			System.out.println((result.getRunCount() - result.getFailureCount()) + " passed, " + result.getFailureCount() + " failed");
			System.out.flush();
			Runtime.getRuntime().halt(result.wasSuccessful() ? 0 : 1);
		});
	}
}
