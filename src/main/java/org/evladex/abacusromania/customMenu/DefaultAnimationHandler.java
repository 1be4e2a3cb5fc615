package org.evladex.abacusromania.customMenu;

/**
 * The circular menu's open and close animation: the library's default one.
 */
public class DefaultAnimationHandler extends com.oguzdev.circularfloatingactionmenu.library.animation.DefaultAnimationHandler {
}
