/*
 * DeviceLink over a BandConnection. Most requests are answered here with fixed values, while
 * openStream and transfer go to the transport. Both of those are synchronized on this channel, so
 * only one runs at a time. A packet attached with setPacket is returned through command 20. When
 * built as owner, connect disconnects the transport; otherwise connect only returns NOERR.
 */
package com.telnonex.bandito;

import com.telnonex.support.Logger;
import com.telnonex.synchromesh.DeviceLink;

import galmerio.BandConnection;
import galmerio.ConnectionState;
import galmerio.ErrorCode;
import galmerio.EventMarker;
import galmerio.Record;
import galmerio.ValueHolder;

import java.nio.ByteBuffer;

/**
 * An implementation of {@link DeviceLink} for wireless devices.
 */
public class WirelessChannel extends DeviceLink
{
	protected final BandConnection transport;
	private EventMarker packet = null;
	/**
	 * Set by the two-argument constructor; the one-argument form passes false.
	 */
	private boolean ownsTransport;
	/**
	 * Allocated with 256 bytes by the first transfer that carries a command, and reused by later
	 * transfers.
	 */
	private ByteBuffer readBuffer;

	protected Logger log;

	public WirelessChannel(BandConnection transport)
	{
		this(transport, false);
	}

	public WirelessChannel(BandConnection transport, boolean ownsTransport)
	{
		this.transport = transport;
		this.ownsTransport = ownsTransport;
		log = Logger.forClass(this.getClass());
	}

	public EventMarker getPacket()
	{
		return packet;
	}

	public void setPacket(EventMarker packet)
	{
		this.packet = packet;
	}

	@Override
	public TransportType getTransportType()
	{
		return TransportType.Wireless;
	}

	@Override
	public ErrorCode getStatus()
	{
		return ErrorCode.NOERR;
	}

	@Override
	public ErrorCode connect()
	{
		if (ownsTransport)
		{
			System.out.println("ABWirelessChannel.close()");
			transport.disconnect();
		}
		return ErrorCode.NOERR;
	}

	@Override
	public void release()
	{
		log.debug("Got cancel");
		log.debug("Cancel done");
	}

	@Override
	public ErrorCode sendPair(int reqCode, int intArg)
	{
		ErrorCode rc;
		// Only request 201 is handled, by disconnecting the transport; every other code gives
		// PARAM_ERR.
		switch (reqCode)
		{
			case 201:
				transport.disconnect();
				rc = ErrorCode.NOERR;
				break;
			default:
				rc = ErrorCode.PARAM_ERR;
				break;
		}
		return rc;
	}

	@Override
	public ErrorCode sendRequest(int reqCode, ValueHolder result)
	{
		// A null result skips the switch and still returns NOERR; codes not listed leave result
		// untouched.
		if (result != null)
		{
			switch (reqCode)
			{
				case 2:
					result.setValue(1);
					break;

				case 4:
				case 7:
					result.setValue(10);
					break;

				case 32:
					result.setValue(3);
					break;


				default:
					break;
			}
		}
		return ErrorCode.NOERR;
	}

	@Override
	public ErrorCode sendCommand(int cmd, Object... params)
	{
		ErrorCode rc = ErrorCode.NOERR;
		// With no params, any cmd returns NOERR; with params, only cmd 20 succeeds, storing the
		// packet in params[0].
		if (null != params && params.length > 0)
		{
			switch (cmd)
			{
				case 20:
					params[0] = getPacket();
					break;

				default:
					rc = ErrorCode.PARAM_ERR;
					break;
			}
		}
		return rc;
	}


	@Override
	public synchronized ErrorCode openStream(Record pdu, Record[] tails, int timeoutMs)
	{
		return transport.sendPdu(pdu, tails, timeoutMs);
	}

	@Override
	public synchronized ErrorCode transfer(ByteBuffer bcmd, byte[] bres, ValueHolder hcnt, int hwait)
	{
		ErrorCode rc = ErrorCode.NOERR;
		if (hcnt == null)
		{
			rc = ErrorCode.PARAM_ERR;
		}
		else
		{
			if (bcmd != null && bcmd.limit() != 0)
			{
				if (readBuffer == null)
				{
					readBuffer = ByteBuffer.allocate(256);
				}

				rc = transport.exchange(bcmd, readBuffer, hwait);

				// Even a successful exchange becomes LOST_COMM if the transport is no longer
				// CONNECTED afterwards.
				if (transport.getState() != ConnectionState.CONNECTED) {
					rc = ErrorCode.LOST_COMM;
				}
			}

			if (ErrorCode.NOERR == rc)
			{
				// hcnt holds the requested byte count on entry and the copied count on exit. The
				// count is capped at the buffer limit, so 300 requested against a limit of 256
				// copies 256.
				final int count = hcnt != null ? (Integer) hcnt.getValue() : 0;
				final int size = Math.min(count, readBuffer.limit());
				if (bres != null)
				{
					readBuffer.get(bres, 0, size);
				}
				hcnt.setValue(size);
			}
		}
		return rc;
	}
}
