/*
 * Groups the friend-related calls to the backend: reading friends, mutual friends and external
 * contacts, searching for teammates, uploading and deleting address-book contacts, and setting or
 * removing the Facebook token. Every request here is built with no result listener. Some parse
 * steps also write data: GetFriendsList saves each friend's metrics and a Teammate, and
 * DeleteLocalContacts calls AddressBookContact.deleteAll() after a successful delete.
 */
package com.pridarix.up.api;

import android.content.Context;

import com.pridarix.up.datamodel.Friendship;
import com.pridarix.up.datamodel.Response;
import com.pridarix.up.datamodel.Search;
import com.pridarix.up.datamodel.Teammate;
import com.pridarix.up.datamodel.User;
import com.pridarix.up.datamodel.friends.AddressBookContact;
import com.pridarix.up.jbasynctask.ArmstrongRequest;
import com.pridarix.up.jbasynctask.UpApiRequest;
import com.pridarix.up.utils.NudgeUrl;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class FriendsRequest
{
	public static class GetMutualFriendsList extends ArmstrongRequest<Friendship.Friends>
	{
		String userXid;

		public GetMutualFriendsList(Context context, String userXid)
		{
			super(context, 0, null);
			this.userXid = userXid;
		}

		@Override
		protected boolean isProviderAvailable()
		{
			if (!super.isProviderAvailable())
			{
				return false;
			}

			description = NudgeUrl.getMutualFriendsUrl(userXid);

			apiRequest.withMethod("GET").withUrl(description);

			return true;
		}

		@Override
		protected boolean parseBody(String body)
		{
			Response<Friendship.Friends> rsp = Response.getBuilder(
					Friendship.Friends.class).createFromJson(body);
			if (rsp == null || rsp.data == null)
			{
				return false;
			}

			setResult(rsp.data);

			return true;
		}
	}

	public static class GetExternalFriends extends ArmstrongRequest<Friendship.External>
	{
		private static String TAG = "GetExternalFriends";

		public GetExternalFriends(Context context)
		{
			super(context, 0, null);
		}

		@Override
		protected boolean isProviderAvailable()
		{
			if (!super.isProviderAvailable())
			{
				return false;
			}

			// "@me" is passed in place of a user xid when the external friends URL is built.
			description = NudgeUrl.getExternalFriendsUrl("@me");

			apiRequest.withMethod("GET").withUrl(description);

			return true;
		}

		@Override
		protected boolean parseBody(String body)
		{
			Response<Friendship.External> rsp = Response.getBuilder(
					Friendship.External.class).createFromJson(body);
			if (rsp == null || rsp.data == null)
			{
				return false;
			}

			// The backend data gets the contacts that AddressBookContact.getContacts returns for
			// the current user's xid before matching friends are removed from them.
			rsp.data.phoneContacts = AddressBookContact.getContacts(User.getCurrent().xid);

			removePhoneContactsMatchingFriends(rsp.data);
			setResult(rsp.data);

			return true;
		}

		/**
		 * For each friend with an email hash, removes the first contact whose emailHash() equals
		 * it; e.g. two friends with the same hash h and two contacts with hash h remove both
		 * contacts, one per friend.
		 */
		private void removePhoneContactsMatchingFriends(Friendship.External external)
		{
			if (external.phoneContacts == null || external.phoneContacts.size() == 0)
				return;

			for (Friendship.Friend friend : external.friends.items)
			{
				if (friend == null || friend.email_hash == null)
					continue;

				for (AddressBookContact contact : external.phoneContacts)
				{
					if (contact == null)
						continue;

					if (friend.email_hash.equals(contact.emailHash()))
					{
						external.phoneContacts.remove(contact);
						// Breaking right after the remove keeps the for-each loop from advancing
						// its iterator over the changed list, which would throw
						// ConcurrentModificationException.
						break;
					}
				}
			}
		}
	}

	public static class GetFriendsList extends ArmstrongRequest<Friendship.FriendsList>
	{
		String userXid;
		boolean includeRequests;

		public GetFriendsList(Context context, String userXid)
		{
			super(context, 0, null);
			this.userXid = userXid;
		}

		@Override
		protected boolean isProviderAvailable()
		{
			if (!super.isProviderAvailable())
			{
				return false;
			}

			description = NudgeUrl.getFriendsUrl(userXid);

			// includeRequests is false unless setIncludeRequests(true) is called before the
			// request runs; then "?include_requests=true" is appended to the friends URL.
			if (includeRequests)
			{
				description = description + "?include_requests=true";
			}

			apiRequest.withMethod("GET").disableRetry().withUrl(description);

			return true;
		}

		@Override
		protected boolean parseBody(String body)
		{
			Response<Friendship.FriendsList> rsp = Response.getBuilder(
					Friendship.FriendsList.class).createFromJson(body);
			if (rsp == null || rsp.data == null)
			{
				return false;
			}

			// Each friend is also stored: their metrics are saved after taking the friend's xid,
			// and a Teammate links the friend to userXid, with gender taken from those metrics.
			setResult(rsp.data);

			for (int i = 0; i < rsp.data.friends.items.length; i++)
			{
				Friendship.Friend friend = rsp.data.friends.items[i];
				// The nested metrics get the friend's xid before save() so the saved metrics
				// belong to that friend.
				friend.score.user_metrics.xid = friend.xid;
				friend.score.user_metrics.save();

				Teammate teammate = new Teammate();
				teammate.userXid = userXid;

				teammate.first = friend.first;
				teammate.image = friend.image;
				teammate.last = friend.last;
				teammate.xid = friend.xid;
				teammate.name = friend.name;
				teammate.gender = friend.score.user_metrics.gender;
				teammate.save();
			}

			return true;
		}

		public void setIncludeRequests(boolean includeRequests)
		{
			this.includeRequests = includeRequests;
		}
	}

	public static class SearchTeamMates extends ArmstrongRequest<Search>
	{
		String query;
		String url;

		public SearchTeamMates(Context context)
		{
			super(context, 0, null);
		}

		@Override
		protected boolean isProviderAvailable()
		{
			if (!super.isProviderAvailable())
			{
				return false;
			}

			// A page URL from setUrl takes priority; otherwise the first page is built from query.
			if (url == null)
			{
				description = NudgeUrl.getSearchUrl(query, 30);
			}
			else
			{
				description = url;
			}

			apiRequest.withMethod("GET").withUrl(description);

			return true;
		}

		public void setUrl(String url)
		{
			// One leading slash is dropped before the base URL is prefixed, e.g. "/search?page=2"
			// becomes the base URL followed by "search?page=2".
			if (url.startsWith("/"))
			{
				url = url.substring(1);
			}
			this.url = NudgeUrl.getBaseUrl() + url;
		}

		public void setQuery(String query)
		{
			this.query = query;
		}

		@Override
		protected boolean parseBody(String body)
		{
			Response<Search> rsp = Response.getBuilder(Search.class).createFromJson(body);
			if (rsp == null || rsp.data == null)
			{
				return false;
			}
			setResult(rsp.data);

			return true;
		}
	}
	/** Upload the local contacts to the backend */
	public static class UploadLocalContacts extends ArmstrongRequest<String>
	{
		/**
		 * Sent unchanged as the "contacts" form value.
		 */
		String contacts;

		public UploadLocalContacts(Context context, String contacts)
		{
			super(context, 0, null);
			this.contacts = contacts;
		}

		@Override
		protected boolean isProviderAvailable()
		{
			if (!super.isProviderAvailable())
			{
				return false;
			}

			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			NameValuePair contactsPair = new BasicNameValuePair("contacts", contacts);
			nvps.add(contactsPair);
			description = NudgeUrl.getAddressBookFriendsUrl();

			apiRequest.withMethod("POST").withUrl(description).withPostParams(nvps);

			return true;
		}

		@Override
		protected boolean parseBody(String body)
		{
			// The response body is passed on as-is with no parsing, and a null body is not
			// rejected.
			setResult(body);
			return true;
		}
	}
	/** Delete all local addressbook contacts on the backend */
	public static class DeleteLocalContacts extends ArmstrongRequest<Boolean>
	{

		public DeleteLocalContacts(Context context)
		{
			super(context, 0, null);
		}

		@Override
		protected boolean isProviderAvailable()
		{
			if (!super.isProviderAvailable())
			{
				return false;
			}

			description = NudgeUrl.getAddressBookFriendsUrl();

			apiRequest.withMethod("DELETE").withUrl(description).disableRetry();

			return true;
		}

		@Override
		protected boolean parseBody(String body)
		{
			// The outcome comes from the HTTP status, not the body: only a status that
			// UpApiRequest.isSuccess accepts sets true and calls AddressBookContact.deleteAll();
			// otherwise the result stays unset while parseBody still returns true.
			if (UpApiRequest.isSuccess(getStatusCode()))
			{
				setResult(true);
				AddressBookContact.deleteAll();
			}
			return true;
		}
	}
	/** Posts a facebook access token to the backend */
	public static class UpdateFacebookToken extends ArmstrongRequest<String>
	{
		protected String accessToken;
		private boolean force;

		public UpdateFacebookToken(Context context, String accessToken, boolean force)
		{
			super(context, 0, null);
			this.accessToken = accessToken;
			this.force = force;
		}

		@Override
		protected boolean isProviderAvailable()
		{
			if (!super.isProviderAvailable())
			{
				return false;
			}

			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			NameValuePair contactsPair = new BasicNameValuePair("access_token", accessToken);
			nvps.add(contactsPair);
			// "force" is added only when true; when false the parameter is absent rather than sent
			// as "false".
			if (force)
			{
				NameValuePair forcePair = new BasicNameValuePair("force", "true");
				nvps.add(forcePair);
			}
			description = NudgeUrl.getFacebookAuthUrl();

			apiRequest.withMethod("POST").withUrl(description).withPostParams(nvps);

			return true;
		}

		@Override
		protected boolean parseBody(String body)
		{
			// The raw response body is the result, with no parsing.
			setResult(body);
			return true;
		}
	}
	/** Deletes the facebook access token on the backend */
	public static class DeleteFacebookToken extends ArmstrongRequest<Boolean>
	{

		public DeleteFacebookToken(Context context)
		{
			super(context, 0, null);
		}

		@Override
		protected boolean isProviderAvailable()
		{
			if (!super.isProviderAvailable())
			{
				return false;
			}

			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			description = NudgeUrl.getFacebookAuthUrl();

			apiRequest.withMethod("DELETE").withUrl(description)
					.disableRetry();

			return true;
		}

		@Override
		protected boolean parseBody(String body)
		{
			// The result is true for any body that reaches parsing; unlike DeleteLocalContacts,
			// the status code is not checked here.
			setResult(true);
			return true;
		}
	}
}
