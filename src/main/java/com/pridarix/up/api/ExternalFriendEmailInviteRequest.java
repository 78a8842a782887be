/*
 * Sends a batch of email invitations for a team or duel as one POST request and reports whether
 * the server accepted them. Emails queued with addEmail are turned into JSON only when the request
 * is prepared in isProviderAvailable, so every address has to be added before the request runs.
 */
package com.pridarix.up.api;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pridarix.up.datamodel.Response;
import com.pridarix.up.datamodel.duel.FriendContactItem;
import com.pridarix.up.jbasynctask.ArmstrongRequest;
import com.pridarix.up.utils.NudgeUrl;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ExternalFriendEmailInviteRequest extends ArmstrongRequest<Boolean>
{
	public enum InviteType
	{
		TEAM, DUEL
	}

	InviteType inviteType;
	private ArrayList<FriendContactItem> invitees = new ArrayList<FriendContactItem>();


	public ExternalFriendEmailInviteRequest(InviteType type)
	{
		super(null, 0, null);
		inviteType = type;
	}

	public void addEmail(String email)
	{
		FriendContactItem item = new FriendContactItem();
		item.email = email;
		invitees.add(item);
	}

	@Override
	protected boolean isProviderAvailable()
	{
		super.isProviderAvailable();
		description = NudgeUrl.getExternalInvitesUrl();
		ObjectMapper mapper = new ObjectMapper();
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		try
		{
			// Each invitee becomes a JSON object built from the item that addEmail filled in; an
			// empty invitee list is sent as "[]".
			String json = mapper.writeValueAsString(invitees.toArray());
			NameValuePair contacts = new BasicNameValuePair("invitees", json);
			nvps.add(contacts);
			// The context value is the enum name in lower case, e.g. TEAM is sent as "team" and
			// DUEL as "duel".
			NameValuePair type = new BasicNameValuePair("context", inviteType.name().toLowerCase());
			nvps.add(type);
			apiRequest.withUrl(description).withMethod("POST").withPostParams(nvps)
					  .disableRetry();
		}
		catch (JsonProcessingException e)
		{
			e.printStackTrace();
			return false;
		}
		return true;
	}

	@Override
	protected boolean parseBody(String body)
	{
		if (body == null || body.length() == 0)
		{
			return false;
		}
		Response<Object> rsp = Response.getBuilder(Object.class).createFromJson(body);
		if (rsp == null)
		{
			return false;
		}
		if (rsp.isSuccess())
		{
			setResult(true);
		}
		else
		{
			setResult(false);
		}
		// Returning true here only means the body was parsed; whether the server reported success
		// is carried by the Boolean result, so a rejected invite ends with result false rather
		// than a parse failure.
		return true;
	}
}
