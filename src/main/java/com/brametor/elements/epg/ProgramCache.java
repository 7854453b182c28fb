/*
 * Groups a program list with a start and end time held as longs.
 */
package com.brametor.elements.epg;

import com.brametor.domain.Program;

import java.util.List;

public class ProgramCache {
    public long startTime;
    public long endTime;
    public List<Program> programs;
}
