// Stand-in for the framework's operating-system check (com.zoho.framework.utils.OSCheckUtil): the numbers of com.adventnet.persistence.util.OSCheckUtil.
package com.zoho.framework.utils;

public class OSCheckUtil extends com.adventnet.persistence.util.OSCheckUtil {
}
