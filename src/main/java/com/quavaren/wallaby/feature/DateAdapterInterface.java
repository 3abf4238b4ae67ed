package com.quavaren.wallaby.feature;

import java.util.Date;

/**
 * An adapter whose rows have dates, so that rows of several lists can be merged by date.
 */
public interface DateAdapterInterface {

    Date getDateForItem(int position);
}
