/*
 * Stand-in replacement of the maker's base library sk.quavania.library, which can't be had
 * (see README): the type of the host's custom font, handed to the library as it is.
 */
package sk.quavania.library.ui.CustomFont;

public interface CustomFontable {
}
