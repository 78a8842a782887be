package com.pridarix.up;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.TimeZone;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/**
 * Runs the tests in a time zone where it is early afternoon (named in the pom's surefire properties): the tests log
 * steps, sleeps and heart rates up to nine hours back and look for them under today, which holds only when today began
 * more than nine hours ago.
 */
public class MiddayTimeZone extends RunListener {

    @Override
    public void testRunStarted(Description description) {
        TimeZone zone = TimeZone.getTimeZone(String.format("GMT%+03d:00", 13 - ZonedDateTime.now(ZoneOffset.UTC).getHour()));
        TimeZone.setDefault(zone);
        System.setProperty("user.timezone", zone.getID());
    }
}
