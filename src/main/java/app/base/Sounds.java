package app.base;

import com.brivirel.incalib.R;

/**
 * Sound resources that the app plays.
 */
public abstract class Sounds
{
/**
 * This id comes from the library's R class and is played by its resource id.
 */
public static final int clickSound = R.raw.click;
}
