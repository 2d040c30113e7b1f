package app.base;

/**
 * Gives the URL of the page that the web view shows first.
 */
public interface WebUrlProvider
{
/**
 * BaseFragment.reload casts its activity to this type and loads the URL returned here.
 */
String getIndexUrl();
}
