package com.dortara.momo.widgets.page;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of a chapter: its lines and where it starts and ends in the chapter's text.
 */
public class PageData {

    public List<String> lines = new ArrayList<>();
    public long start;
    public long end;
}
