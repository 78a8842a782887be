/*
 * One row of trend values in the trends table, tagged with a date string, a user_xid and a bucket.
 * The fields group by prefix. m_ fields hold steps, calories, distance, active and workout time.
 * s_ and n_ hold parallel sets of sleep stage, timing and quality values. e_ fields hold calories
 * and nutrients. Age, weight and time_updated are stored alongside. Save and delete are not
 * overridden, so calling either throws through Table's defaults; the public builder is the table
 * mapping for this class.
 */
package com.pridarix.up.datamodel;

import com.pridarix.framework.orm.DatabaseField;
import com.pridarix.framework.orm.DatabaseTable;
import com.pridarix.framework.orm.DatabaseTableBuilder;

@DatabaseTable( name = "trends" )
public class Trend extends Table
{
  public static final DatabaseTableBuilder<Trend> builder = 
    new DatabaseTableBuilder<Trend>(Trend.class);

  /**
   * The date is kept as text, so matching and ordering follow the string's own format.
   */
  @DatabaseField
  public String date;
  
  @DatabaseField
  public String user_xid;

  @DatabaseField
  public int bucket;
  
  @DatabaseField
  public double age;

  @DatabaseField
  public double m_calories;
  
  @DatabaseField
  public int m_steps;

  @DatabaseField
  public float m_distance;
  
  @DatabaseField
  public int s_bedtime;

  @DatabaseField
  public int s_quality;
    
  @DatabaseField
  public int s_asleep_time;
  
  @DatabaseField
  public int s_awake_time;
  
  @DatabaseField
  public int s_awake;
  
  @DatabaseField
  public int s_total_awake;

  @DatabaseField
  public int s_duration;

  @DatabaseField
  public int s_sound;

  @DatabaseField
  public int s_light;

  @DatabaseField
  public int s_rem;

  /**
   * Stored as its own column, not summed from s_sound, s_light and s_rem the way
   * Details.total_sleep sums its stages.
   */
  @DatabaseField
  public int s_total_sleep;

  @DatabaseField
  public int s_total_sound;
  
  @DatabaseField
  public int s_total_light;
  
  @DatabaseField
  public int s_total_rem;
  
  @DatabaseField
  public int s_clinical_deep;
  
  @DatabaseField
  public int s_total_clinical_deep;
  
  @DatabaseField
  public int n_duration;

  @DatabaseField
  public int n_sound;

  @DatabaseField
  public int n_light;

  @DatabaseField
  public int n_rem;

  @DatabaseField
  public int n_asleep_time;
  
  @DatabaseField
  public int n_awake_time;
  
  @DatabaseField
  public int n_awake;

  @DatabaseField
  public int n_bedtime;

  @DatabaseField
  public int n_quality;
  
  @DatabaseField
  public int n_clinical_deep;
  
  @DatabaseField
  public float weight;
  
  @DatabaseField
  public int e_calories;
  
  @DatabaseField
  public float e_protein;
  
  @DatabaseField
  public float e_fiber;
  
  @DatabaseField
  public float e_sodium;
  
  @DatabaseField
  public float e_sugar;
  
  @DatabaseField
  public float e_calcium;
  
  @DatabaseField
  public float e_cholesterol;
  
  @DatabaseField
  public float e_carbs;
  
  @DatabaseField
  public float e_total_fat;
  
  @DatabaseField
  public float e_sat_fat;
  
  @DatabaseField
  public float e_unsat_fat;
  
  @DatabaseField
  public int m_active_time;
  
  @DatabaseField
  public int m_workout_time;
  
  @DatabaseField
  public double m_total_calories;
  
  @DatabaseField
  public long time_updated;
}
