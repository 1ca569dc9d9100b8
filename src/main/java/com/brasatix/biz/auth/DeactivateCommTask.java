/*
 * Network request that sends only the base request, under codes MDM666 and MDM77, stamped with the
 * given time or the current time.
 */
package com.brasatix.biz.auth;

import com.brasatix.device.communication.task.NetworkTask;
import com.brasatix.device.resources.Localizer;
import com.brasatix.device.util.Logger2;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

public class DeactivateCommTask extends NetworkTask

{
	private static final Logger2 logger = Logger2.getLogger("NetworkIO");

	public DeactivateCommTask() {
		this(new Date());
	}

	public DeactivateCommTask(Date timestamp) {
		super(Localizer.getInstance().getString("deactivation.message"), "MDM666",
				"MDM77", timestamp);
	}

	@Override
	protected void parseResponse(InputStream in) {
		// The parsed response is not kept; reading it only consumes the input.
		readResponse(in);
	}

	@Override
	public void writeRequest(OutputStream out) throws IOException {
		buildBaseRequest().write(out);
	}

	@Override
	protected void onError(Exception ex) {
		// Errors are logged and not passed on.
		logger.error("DeactivateCommTask", "Exception Occured sending Deactivate message. Eat it!", ex);
	}

}
