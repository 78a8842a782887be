/*
 * Provides a daily sleep or step dashboard in two ways. GetDashBoardDB reads a stored
 * DailyDashBoard from the local database. GetDashBoardRequest fetches one from the server and
 * calls save on it. Both match rows by date and by the ordinal of dashboardEventType, so the fetch
 * writes the type ordinal before saving and the local read queries with the same ordinal.
 */
package com.pridarix.up.api;

import android.content.Context;

import com.pridarix.framework.orm.DatabaseTableBuilder;
import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.ArmstrongProvider;
import com.pridarix.up.datamodel.DailyDashBoard;
import com.pridarix.up.datamodel.DashBoardDay;
import com.pridarix.up.datamodel.Response;
import com.pridarix.up.jbasynctask.ArmstrongRequest;
import com.pridarix.up.jbasynctask.ArmstrongTask;
import com.pridarix.up.utils.NudgeUrl;

public class DashBoardrequest {

	public static class GetDashBoardDB extends ArmstrongTask<DailyDashBoard> {
		dashboardEventType eventType;
		String date;
		 /**
		  * Shared table mapper for DailyDashBoard rows, used for the local query.
		  */
		 public final static DatabaseTableBuilder<DailyDashBoard> dashBoardTable = new DatabaseTableBuilder<DailyDashBoard>(
					DailyDashBoard.class);
		public GetDashBoardDB(Context ctxt, boolean isloggedIn,
				OnTaskResultListener<DailyDashBoard> taskHandler, String date,
				 dashboardEventType type) {
			super(0, taskHandler);
			this.date = date;
			this.eventType = type;
		}

		@Override
		protected boolean execute() {
			// The type is matched by ordinal, so TYPE_SLEEP becomes "0" and TYPE_MOVE becomes "1"
			// in the selection args.
			String[] selectionArgs = { date, String.valueOf(eventType.ordinal()) };
			DailyDashBoard[] dashBoards = dashBoardTable.query(
					ArmstrongProvider.getDatabase(), null, "date = ? and type = ?", selectionArgs, null,
					null);

			// No stored row for this date and type means failure, and no result is set.
			if (dashBoards == null || dashBoards.length == 0) {
				JBLog.error("", "No DashBoardDay found");
				return false;
			} else {
				// Only the first matching row is used. Its days are filled from
				// DashBoardDay.getDays with the date, the count 6 and the type ordinal before it
				// is delivered.
				dashBoards[0].days = DashBoardDay.getDays(date, 6,eventType.ordinal());
				deliverBoard(dashBoards[0]);
				return true;
			}
		}

		/**
		 * The local read skips the provider check and always proceeds.
		 */
		@Override
		protected boolean isProviderAvailable() {
			return true;
		}

		protected boolean deliverBoard(DailyDashBoard board) {
			if (board != null) {
				setResult(board);
			}
			return true;
		}
	}

	/**
	 * Ordinals are stored and queried, so adding or reordering constants changes which saved rows
	 * match.
	 */
	public enum dashboardEventType {
		TYPE_SLEEP, TYPE_MOVE
	};

	public static class GetDashBoardRequest extends
			ArmstrongRequest<DailyDashBoard> {
		private final boolean refresh;
		private dashboardEventType eventType;
		private String date;
		private Context context2;
				
		public GetDashBoardRequest(Context context, boolean isloggedIn,
				 OnTaskResultListener<DailyDashBoard> taskHandler,
				 String date, dashboardEventType type) {
			super(context, 0, taskHandler);
			refresh = isloggedIn;
			context2 = context2;
			this.date = date;
			this.eventType = type;
		}

		@Override
		protected boolean isProviderAvailable() {
			if (!super.isProviderAvailable()) {
				return false;
			}
			// Sleep uses the sleep duration URL, and the other type, TYPE_MOVE, uses the steps
			// URL.
			if(eventType == dashboardEventType.TYPE_SLEEP){
				description = NudgeUrl.getSleepDurationUrl(date);
			}else{
				description = NudgeUrl.getStepsUrl(date);
			}
			apiRequest.withUrl(description).withNoCache();
			apiRequest.disableRetry();
			apiRequest.withMethod("GET");
			return true;
		}

		@Override
		protected boolean parseBody(String body) {
			Response<DailyDashBoard> response = Response
					.getBuilder(DailyDashBoard.class).createFromJson(body);
			if (response== null || response.data == null) {
				return false;
			} else {
				// The type ordinal is set before save so the stored row carries the same type
				// value that GetDashBoardDB queries on.
				response.data.type = eventType.ordinal();
				response.data.save();
				setResult(response.data);
				return true;
			}
		}
	}
}
