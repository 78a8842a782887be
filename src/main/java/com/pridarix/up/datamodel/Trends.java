/*
 * Models a trends response: a list of per-day Trend records read from nested JSON arrays, plus
 * static helpers that turn a GraphType into what a chart needs. TrendsDeserializer walks the
 * arrays, pairs each date with the Trend object after it and fills the combined sleep totals that
 * the sleep cases of getMetricLevel and getMetricValue then read. getMetricForGraphType,
 * getMetricLevel, getMetricValue and getMetricName each switch over the same GraphType set to give
 * the field name and unit, the ratio to a target, the display text and the label. Bar colors and
 * icons are chosen by ActivityType, which getMetricForGraphType sets for every graph type.
 */
package com.pridarix.up.datamodel;

import android.content.Context;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.pridarix.up.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Trends {

	/**
	 * ActivityType only picks colors and icons here; User never comes out of getMetricForGraphType
	 * and appears only in the color and icon switches.
	 */
	public enum ActivityType {
		Move, Eat, Sleep, User
	};
	
	/**
	 * getMetricForGraphType leaves Default for plain counts such as steps and calories, and never
	 * chooses DecimalOnePlace or Weight.
	 */
	public enum BarType {
		Default, DecimalOnePlace, Seconds, Milligrams, Grams, Distance, Weight
	};

	/**
	 * Declaration order matters because getMetricNames indexes labels by ordinal, so reordering
	 * constants shifts every label; a new constant also needs a case in each switch below, or
	 * those methods fall back to null, 0 or the default bar type.
	 */
	public enum GraphType {
		RemSleep, ClinicalDeepSleep, LightSleep, SoundSleep, AwakeSleep, TotalTimeSleep, 
		StepsMove, ActiveTimeMove, WorkoutTimeMove, DistanceMove, CaloriesBurnedMove, 		
		CaloriesEat, CarbsEat, CholesterolEat, FiberEat, ProteinEat, SaturatedFatEat, SodiumEat, SugarEat, UnsaturatedFatEat		
	};

	/**
	 * Filled only by getMetricForGraphType; name spells the Trend field that getMetricLevel
	 * divides for the same graph type.
	 */
	public static class Metric {
		public String name;
		public BarType barType;
		public ActivityType activityType;
		public GraphType graphType;
	}

	public String earliest;

	public Links links;
	/**
	 * The data array is rebuilt from nested date and object arrays by TrendsDeserializer instead
	 * of Jackson's default array binding.
	 */
	@JsonDeserialize(using = TrendsDeserializer.class)
	public Trend[] data;

	/**
	 * Expects an outer array of inner arrays, each inner array alternating a date token and a
	 * Trend object, e.g. [[d1, {...}, d2, {...}], [d3, {...}]] gives three Trends.
	 */
	public static class TrendsDeserializer extends JsonDeserializer<Trend[]> {

		@Override
		public Trend[] deserialize(JsonParser jp, DeserializationContext ctxt)
				throws IOException, JsonProcessingException {

			List<Trend> dataList = new ArrayList<Trend>();
			// Jackson calls this with the parser on the outer START_ARRAY, so this first step
			// lands on the first inner array or straight on END_ARRAY, and an empty outer array
			// yields an empty Trend[], not null.
			JsonToken token = jp.nextToken();
			// Any outer-level token other than START_ARRAY is stepped over one at a time.
			while (token != JsonToken.END_ARRAY) {

				if (token == JsonToken.START_ARRAY) {
					// each inner array holds date / trend pairs

					token = jp.nextToken();
					while (token != JsonToken.END_ARRAY) {

						// The date is kept as the token's raw text, so a numeric token is stored
						// in its textual form.
						String dateString = jp.getText();
							
						// Moving onto START_OBJECT lets readValueAs bind the whole object;
						// afterwards the parser rests on that object's END_OBJECT.
						token = jp.nextToken();

						Trend day = jp.readValueAs(Trend.class);
						day.date = dateString;

						// derived combined sleep stats; without durations,
						// total sleep is the sum of the sleep stages
						if (day.s_duration == 0 && day.n_duration == 0) {
							// With both durations 0, e.g. s_sound 3600, s_light 7200 and every
							// other stage 0, the total is 10800; awake time never enters this sum.
							day.s_total_sleep = day.s_sound + day.s_light + day.s_clinical_deep + day.s_rem + 
												day.n_sound + day.n_light + day.n_clinical_deep + day.n_rem;
						}
						else {
							// Example: s_duration 25200 plus n_duration 1800 gives 27000, whatever
							// the stage values are.
							day.s_total_sleep = day.s_duration + day.n_duration;
						}
						
						// Each s_total_* adds the s_ and n_ part of one stage; these are the
						// fields the sleep GraphTypes read in getMetricLevel and getMetricValue.
						day.s_total_light = day.s_light + day.n_light;
						day.s_total_sound = day.s_sound + day.n_sound;
						day.s_total_awake = day.s_awake + day.n_awake;
						day.s_total_clinical_deep = day.s_clinical_deep + day.n_clinical_deep;
						day.s_total_rem = day.s_rem + day.n_rem;

						dataList.add(day);
						// Steps off END_OBJECT onto the next date or the inner END_ARRAY that ends
						// this loop.
						token = jp.nextToken();
					}
				}
				// Moves past the inner END_ARRAY, or past a skipped token, to the next outer
				// element.
				token = jp.nextToken();
			}
			// The result keeps document order across all inner arrays.
			return dataList.toArray(new Trend[dataList.size()]);
		}
	}

	/**
	 * Returns a new Metric on each call, so callers may change it freely; barType starts as
	 * Default and only cases with a unit override it, e.g. StepsMove yields m_steps, Default,
	 * Move. A null graphType throws NullPointerException at the switch.
	 */
	public static Trends.Metric getMetricForGraphType(Trends.GraphType graphType) {
		Trends.Metric metric = new Trends.Metric();
		metric.barType = Trends.BarType.Default;
		metric.graphType = graphType;

		switch (graphType) {
		case RemSleep:
			metric.name = "s_total_rem";
			metric.barType = Trends.BarType.Seconds;
			metric.activityType = ActivityType.Sleep;
			break;
		case ClinicalDeepSleep:
			metric.name = "s_total_clinical_deep";
			metric.barType = Trends.BarType.Seconds;
			metric.activityType = ActivityType.Sleep;
			break;
		case SoundSleep:
			metric.name = "s_total_sound";
			metric.barType = Trends.BarType.Seconds;
			metric.activityType = ActivityType.Sleep;
			break;
		case LightSleep:
			metric.name = "s_total_light";
			metric.barType = Trends.BarType.Seconds;
			metric.activityType = ActivityType.Sleep;
			break;
		case AwakeSleep:
			metric.name = "s_total_awake";
			metric.barType = Trends.BarType.Seconds;
			metric.activityType = ActivityType.Sleep;
			break;
		case TotalTimeSleep:
			metric.name = "s_total_sleep";
			metric.barType = Trends.BarType.Seconds;
			metric.activityType = ActivityType.Sleep;
			break;
		case StepsMove:
			metric.name = "m_steps";
			metric.activityType = ActivityType.Move;
			break;
		case ActiveTimeMove:
			metric.name = "m_active_time";
			metric.barType = Trends.BarType.Seconds;
			metric.activityType = ActivityType.Move;
			break;
		case WorkoutTimeMove:
			metric.name = "m_workout_time";
			metric.barType = Trends.BarType.Seconds;
			metric.activityType = ActivityType.Move;
			break;
		case DistanceMove:
			metric.name = "m_distance";
			metric.barType = Trends.BarType.Distance;
			metric.activityType = ActivityType.Move;
			break;
		case CaloriesBurnedMove:
			metric.name = "m_calories";
			metric.activityType = ActivityType.Move;
			break;
		case CaloriesEat:
			metric.name = "e_calories";
			metric.activityType = ActivityType.Eat;
			break;
		case CarbsEat:
			metric.name = "e_carbs";
			metric.barType = Trends.BarType.Grams;
			metric.activityType = ActivityType.Eat;
			break;
		case CholesterolEat:
			metric.name = "e_cholesterol";
			metric.barType = Trends.BarType.Milligrams;
			metric.activityType = ActivityType.Eat;
			break;
		case FiberEat:
			metric.name = "e_fiber";
			metric.barType = Trends.BarType.Grams;
			metric.activityType = ActivityType.Eat;
			break;
		case ProteinEat:
			metric.name = "e_protein";
			metric.barType = Trends.BarType.Grams;
			metric.activityType = ActivityType.Eat;
			break;
		case SaturatedFatEat:
			metric.name = "e_sat_fat";
			metric.barType = Trends.BarType.Grams;
			metric.activityType = ActivityType.Eat;
			break;
		case SodiumEat:
			metric.name = "e_sodium";
			metric.barType = Trends.BarType.Milligrams;
			metric.activityType = ActivityType.Eat;
			break;
		case SugarEat:
			metric.name = "e_sugar";
			metric.barType = Trends.BarType.Grams;
			metric.activityType = ActivityType.Eat;
			break;
		case UnsaturatedFatEat:
			metric.name = "e_unsat_fat";
			metric.barType = Trends.BarType.Grams;
			metric.activityType = ActivityType.Eat;
			break;
		}

		return metric;
	}

	/**
	 * Gives the trend's value divided by the target's for the chosen field, e.g. 8000 steps
	 * against a target of 10000 gives 0.8; where a case casts both operands to float, integer
	 * fields keep their fraction. A null trend or targetTrend is caught below, so the method
	 * prints the stack trace and returns 0.
	 */
	public static float getMetricLevel(Trend trend, Trend targetTrend,
			Trends.GraphType graphtype) {
		float val = 0;
		try {
			switch (graphtype) {
			case RemSleep:
				val = (float) trend.s_total_rem / (float) targetTrend.s_total_rem;
				break;
			case ClinicalDeepSleep:
				val = (float) trend.s_total_clinical_deep / (float) targetTrend.s_total_clinical_deep;
				break;
			case SoundSleep:
				val = (float) trend.s_total_sound / (float) targetTrend.s_total_sound;
				break;
			case LightSleep:
				val =  (float) trend.s_total_light / (float) targetTrend.s_total_light;
				break;
			case AwakeSleep:
				val = (float) trend.s_total_awake / (float) targetTrend.s_total_awake;
				break;
			case TotalTimeSleep:
				val = (float) trend.s_total_sleep / (float) targetTrend.s_total_sleep;
				break;
			case StepsMove:
				val = (float) trend.m_steps / (float) targetTrend.m_steps;
				break;
			case ActiveTimeMove:
				val = (float) trend.m_active_time / (float) targetTrend.m_active_time;
				break;
			case WorkoutTimeMove:
				val = (float) trend.m_workout_time / (float) targetTrend.m_workout_time;
				break;
			case DistanceMove:
				val = trend.m_distance / targetTrend.m_distance;
				break;
			case CaloriesBurnedMove:
				val = (float) (trend.m_calories / targetTrend.m_calories);
				break;
			case CaloriesEat:
				val = (float) trend.e_calories / (float) targetTrend.e_calories;
				break;
			case CarbsEat:
				val = trend.e_carbs / targetTrend.e_carbs;
				break;
			case CholesterolEat:
				val = trend.e_cholesterol / targetTrend.e_cholesterol;
				break;
			case FiberEat:
				val = trend.e_fiber / targetTrend.e_fiber;
				break;
			case ProteinEat:
				val = trend.e_protein / targetTrend.e_protein;
				break;
			case SaturatedFatEat:
				val = trend.e_sat_fat / targetTrend.e_sat_fat;
				break;
			case SodiumEat:
				val = trend.e_sodium / targetTrend.e_sodium;
				break;
			case SugarEat:
				val = trend.e_sugar / targetTrend.e_sugar;
				break;
			case UnsaturatedFatEat:
				val = trend.e_unsat_fat / targetTrend.e_unsat_fat;
				break;
			}
		}
		catch (NullPointerException e) {
			// missing trend data: fall back to 0
			e.printStackTrace();
		}
		catch (ArithmeticException e) {
			// division by zero: fall back to 0
			e.printStackTrace();
		}
		return val;
	}

	/**
	 * Builds display text for one metric; a null trend gives "0" for every graph type, and a graph
	 * type with no case returns null.
	 */
	public static String getMetricValue(Trend trend, Trends.GraphType graphtype, Context context) {
		String valueString = null;
		
		if(trend == null)
		{
			valueString = new String("0");
			return valueString;
		}

		switch (graphtype) {
		case RemSleep:
			// Seconds are split into whole hours and leftover minutes for the format: 27000 gives
			// 7 and (27000 % 3600) / 60 = 30, and leftover seconds are dropped.
			valueString = context.getResources().getString(
					R.string.VX,
					trend.s_total_rem / 3600, (trend.s_total_rem % 3600) / 60);
			break;
		case ClinicalDeepSleep:
			valueString = context.getResources().getString(
					R.string.VX,
					trend.s_total_clinical_deep / 3600, (trend.s_total_clinical_deep % 3600) / 60);
			break;
		case SoundSleep:
			valueString = context.getResources().getString(
					R.string.VX,
					trend.s_total_sound / 3600, (trend.s_total_sound % 3600) / 60);
			break;
		case LightSleep:
			valueString = context.getResources().getString(
					R.string.VX, trend.s_total_light / 3600,
					(trend.s_total_light % 3600) / 60);
			break;
		case AwakeSleep:
			valueString = context.getResources().getString(
					R.string.VX, trend.s_total_awake / 3600,
					(trend.s_total_awake % 3600) / 60);
			break;
		case TotalTimeSleep:
			valueString = context.getResources().getString(
					R.string.VX, trend.s_total_sleep / 3600,
					(trend.s_total_sleep % 3600) / 60);
			break;
		case StepsMove:
			valueString = Integer.toString(trend.m_steps);
			break;
		case ActiveTimeMove:
			valueString = context.getResources().getString(
					R.string.VX, trend.m_active_time / 3600,
					(trend.m_active_time % 3600) / 60);
			break;
		case WorkoutTimeMove:
			valueString = context.getResources().getString(
					R.string.VX, trend.m_workout_time / 3600,
					(trend.m_workout_time % 3600) / 60);
			break;
		case DistanceMove:
			// The current user's unit setting picks the divisor; m_distance counts meters, divided
			// by 1000 or by 1609.344 meters per mile and shown to one place, so 5230 becomes 5.2
			// or 3.2. String.format uses the default locale, so the separator may be a comma.
			if (User.getCurrent().basic_info().isMetricUnit()) {
				valueString = context.getResources().getString(R.string.VY,
						String.format("%.1f", trend.m_distance / 1000.0f));
			} else {
				valueString = context.getResources().getString(R.string.Wa,
						String.format("%.1f", trend.m_distance / 1609.344f));
			}
			break;
		case CaloriesBurnedMove:
			// The int cast drops any fraction, e.g. 2450.9 is shown as 2450.
			valueString = Integer.toString((int) trend.m_total_calories);
			break;
		case CaloriesEat:
			valueString = Integer.toString(trend.e_calories);
			break;
		case CarbsEat:
			// Carbs, fiber, protein, both fats and sugar share one format resource and cholesterol
			// and sodium another, matching the Grams and Milligrams bar types given in
			// getMetricForGraphType.
			valueString = context.getResources().getString(R.string.VW,
					String.format("%.1f", trend.e_carbs));
			break;
		case CholesterolEat:
			valueString = context.getResources().getString(R.string.VZ,
					String.format("%.1f", trend.e_cholesterol));
			break;
		case FiberEat:
			valueString = context.getResources().getString(R.string.VW,
					String.format("%.1f", trend.e_fiber));
			break;
		case ProteinEat:
			valueString = context.getResources().getString(R.string.VW,
					String.format("%.1f", trend.e_protein));
			break;
		case SaturatedFatEat:
			valueString = context.getResources().getString(R.string.VW,
					String.format("%.1f", trend.e_sat_fat));
			break;
		case SodiumEat:
			valueString = context.getResources().getString(R.string.VZ,
					String.format("%.1f", trend.e_sodium));
			break;
		case SugarEat:
			valueString = context.getResources().getString(R.string.VW,
					String.format("%.1f", trend.e_sugar));
			break;
		case UnsaturatedFatEat:
			valueString = context.getResources().getString(R.string.VW,
					String.format("%.1f", trend.e_unsat_fat));
			break;
		}
		return valueString;
	}

	/**
	 * Looks up the localized label for one graph type; a constant without a case returns null and
	 * a null graphtype throws at the switch.
	 */
	public static String getMetricName(Context context,
			Trends.GraphType graphtype) {
		String metricName = null;
		
		switch (graphtype) {
		case RemSleep:
			metricName = context.getString(R.string.po);
			break;
		case ClinicalDeepSleep:
			metricName = context.getString(R.string.pj);
			break;
		case SoundSleep:
			metricName = context.getString(R.string.pr);
			break;
		case LightSleep:
			metricName = context.getString(R.string.pm);
			break;
		case AwakeSleep:
			metricName = context.getString(R.string.pf);
			break;
		case TotalTimeSleep:
			metricName = context.getString(R.string.pu);
			break;
		case StepsMove:
			metricName = context.getString(R.string.pv);
			break;
		case ActiveTimeMove:
			metricName = context.getString(R.string.pe);
			break;
		case WorkoutTimeMove:
			metricName = context.getString(R.string.px);
			break;
		case DistanceMove:
			metricName = context.getString(R.string.pk);
			break;
		case CaloriesBurnedMove:
			metricName = context.getString(R.string.pg);
			break;
		case CaloriesEat:
			metricName = context.getString(R.string.pt);
			break;
		case CarbsEat:
			metricName = context.getString(R.string.ph);
			break;
		case CholesterolEat:
			metricName = context.getString(R.string.pi);
			break;
		case FiberEat:
			metricName = context.getString(R.string.pl);
			break;
		case ProteinEat:
			metricName = context.getString(R.string.pn);
			break;
		case SaturatedFatEat:
			metricName = context.getString(R.string.pp);
			break;
		case SodiumEat:
			metricName = context.getString(R.string.pq);
			break;
		case SugarEat:
			metricName = context.getString(R.string.ps);
			break;
		case UnsaturatedFatEat:
			metricName = context.getString(R.string.pw);
			break;
		}
		return metricName;
	}

	/**
	 * Labels follow GraphType declaration order, not the case order in getMetricName (LightSleep
	 * comes before SoundSleep), so entry i belongs to GraphType.values()[i].
	 */
	public static String[] getMetricNames(Context context) {
		GraphType[] graphTypes = GraphType.values();
		int size = graphTypes.length;
		String[] metricNames = new String[size];

		for (int i = 0; i < size; i++) {
			metricNames[i] = getMetricName(context, graphTypes[i]);
		}
		return metricNames;
	}

	/**
	 * Even columns get the first shade and odd columns the second; a negative odd column such as
	 * -1 gives -1 % 2 == -1 and takes the odd shade. The initial value only survives if no case
	 * matches.
	 */
	public static int getBarColor(int column, ActivityType activityType) {
		int color = R.color.dG;
		switch (activityType) {
		case Sleep:
			if (column % 2 == 0)
				color = R.color.dI;
			else
				color = R.color.dJ;
			break;
		case Move:
			if (column % 2 == 0)
				color = R.color.dF;
			else
				color = R.color.dG;
			break;
		case Eat:
			if (column % 2 == 0)
				color = R.color.du;
			else
				color = R.color.dv;
			break;
		case User:
			if (column % 2 == 0)
				color = R.color.dK;
			else
				color = R.color.dL;
			break;
		}
		return color;
	}

	/**
	 * For each activity type this returns the same resource that odd columns get from the
	 * two-argument version.
	 */
	public static int getBarColor(ActivityType activityType) {
		int color = R.color.dG;
		switch (activityType) {
		case Sleep:
			color = R.color.dJ;
			break;
		case Move:
			color = R.color.dG;
			break;
		case Eat:
			color = R.color.dv;
			break;
		case User:
			color = R.color.dL;
			break;
		}
		return color;
	}

	/**
	 * The value held in color is a drawable id; Move and the initial value use the same drawable.
	 */
	public static int getGraphMetricIcon(ActivityType activityType) {
		int color = R.drawable.Ej;
		switch (activityType) {
		case Sleep:
			color = R.drawable.Em;
			break;
		case Move:
			color = R.drawable.Ej;
			break;
		case Eat:
			color = R.drawable.Ei;
			break;
		case User:
			color = R.drawable.Eo;
			break;
		}
		return color;
	}
}
