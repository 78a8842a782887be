package com.telnonex.bandito;

import android.content.Context;

import com.telnonex.modem.ModemSettings;
import com.telnonex.modem.ModemTypes;
import com.telnonex.support.AppContext;
import com.telnonex.synchromesh.DeviceLink;
import com.telnonex.synchromesh.ResultCode;

import galmerio.ErrorCode;
import galmerio.Record;
import galmerio.ValueHolder;

import java.nio.ByteBuffer;

/**
 * An implementation of {@link DeviceLink} for the band on the headphone jack, the counterpart of
 * WirelessChannel. Requests go through the modem SyncController (session, retries, statistics);
 * speeds are the ModemTypes.ModemMode codes kept in ModemSettings.
 */
public class ModemHandler extends DeviceLink
{
	private final SyncController controller;
	private boolean fullSync;
	private boolean connected;

	/**
	 * The band answers through the headset microphone, which the audio service gives access to.
	 */
	public static boolean isModemAvailable()
	{
		Context context = AppContext.getContext();
		return context != null && context.getSystemService(Context.AUDIO_SERVICE) != null;
	}

	public ModemHandler(SyncController controller)
	{
		this.controller = controller;
	}

	/**
	 * A full sync wants more than the device info, so value 2 reads 0 and the block read follows.
	 */
	public void setReady(boolean fullSync)
	{
		this.fullSync = fullSync;
	}

	@Override
	public TransportType getTransportType()
	{
		return TransportType.Modem;
	}

	/**
	 * The channel is handed out for a detected band (BandConnectionManager.getActiveChannel), so the
	 * first status check starts the modem session and reads the band's revision and top speed into
	 * ModemSettings.
	 */
	@Override
	public ErrorCode getStatus()
	{
		if (!connected)
		{
			ResultCode rc = controller.runSync(true);
			connected = rc == ResultCode.NOERR;
			return toErrorCode(rc);
		}
		return ErrorCode.NOERR;
	}

	/**
	 * Called when the session is done with the link (BandCommander.resume): ends the modem session.
	 */
	@Override
	public ErrorCode connect()
	{
		release();
		return ErrorCode.NOERR;
	}

	@Override
	public void release()
	{
		connected = false;
		controller.updateSyncDuration();
		controller.reset();
	}

	/**
	 * 1 current speed, 2 nonzero when the device info alone is wanted, 3 the next lower speed (-1
	 * when none), 4 the first speed to try, 7 the speed of the last good sync, 32 the retries.
	 */
	@Override
	public ErrorCode sendRequest(int reqCode, ValueHolder result)
	{
		ModemSettings settings = ModemSettings.getInstance();
		ErrorCode rc = ErrorCode.NOERR;
		switch (reqCode)
		{
			case 1:
				result.setValue(settings.getEffectiveMode().getCode());
				break;
			case 2:
				result.setValue(fullSync ? 0 : 1);
				break;
			case 3:
			{
				ModemTypes.ModemMode below = settings.getModeBelow();
				result.setValue(below == ModemTypes.ModemMode.MODE_UNKNOWN ? -1 : below.getCode());
				break;
			}
			case 4:
				result.setValue(settings.getDefaultMode().getCode());
				break;
			case 7:
				result.setValue(settings.getSavedSpeed().getCode());
				break;
			case 32:
				result.setValue(controller.maxRetries);
				break;
			default:
				rc = ErrorCode.PARAM_ERR;
				break;
		}
		return rc;
	}

	/**
	 * 5 sets the speed, 33 the retries, 201 ends the session.
	 */
	@Override
	public ErrorCode sendPair(int reqCode, int intArg)
	{
		ErrorCode rc = ErrorCode.NOERR;
		switch (reqCode)
		{
			case 5:
				ModemSettings.getInstance().setMode(ModemTypes.ModemMode.fromCode(intArg));
				controller.modem.setModulationMode(ModemSettings.getInstance().getEffectiveMode());
				break;
			case 33:
				controller.setMaxRetries(intArg);
				break;
			case 201:
				release();
				break;
			default:
				rc = ErrorCode.PARAM_ERR;
				break;
		}
		return rc;
	}

	/**
	 * Command 20 returns the link statistics in params[0].
	 */
	@Override
	public ErrorCode sendCommand(int cmd, Object... params)
	{
		ErrorCode rc = ErrorCode.PARAM_ERR;
		if (cmd == 20 && params != null && params.length > 0)
		{
			controller.updateSyncDuration();
			params[0] = controller.getStats();
			rc = ErrorCode.NOERR;
		}
		return rc;
	}

	/**
	 * One request and its answer in items[0]; responseTime is added to the modem's answer time.
	 */
	@Override
	public ErrorCode openStream(Record stream, Record[] items, int responseTime)
	{
		return toErrorCode(controller.transact(stream, items, responseTime));
	}

	/**
	 * The audio modem carries framed requests only, not raw bytes.
	 */
	@Override
	public ErrorCode transfer(ByteBuffer bcmd, byte[] bres, ValueHolder hcnt, int hwait)
	{
		return ErrorCode.UNSUPPORTED_OPERATION;
	}

	/**
	 * The codes the modem SyncController reports, as the link's ErrorCode of the same number.
	 */
	private static ErrorCode toErrorCode(ResultCode rc)
	{
		switch (rc.getCode())
		{
			case 0:		return ErrorCode.NOERR;
			case -2:	return ErrorCode.CANCEL;
			case -3:	return ErrorCode.TIMEOUT;
			case -4:	return ErrorCode.IOERR;
			case -5:	return ErrorCode.INTERRUPT;
			case -9:	return ErrorCode.CHAN_OPEN_FAIL;
			case -16:	return ErrorCode.NO_BANDS_FOUND;
			case -100:	return ErrorCode.NAK;
			case -200:	return ErrorCode.BAD_PROTOCOL;
			case 100:	return ErrorCode.NOAUDIO;
			case 101:	return ErrorCode.LOW_AUDIO;
			case 102:	return ErrorCode.BAD_CHANPROT;
			case 103:	return ErrorCode.BAD_CHAN_ID;
			default:	return ErrorCode.GENERAL_ERR;
		}
	}
}
