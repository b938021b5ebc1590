// Stand-in for the SlidingMenu library's menu view: the app names it only as a field's type.
package com.jeremyfeinstein.slidingmenu.lib;

public class SlidingMenu {
}
