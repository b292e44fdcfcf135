/*
 * Both types forward every Menu call: MenuModel to its platform menu, MenuWrapper to its model.
 */
package menus

import android.content.Context
import android.view.Menu

/** The support menu, kept in the platform menu it is given. */
class MenuModel(menu: Menu) : Menu by menu

class MenuWrapper(@JvmField val context: Context, @JvmField val model: MenuModel) : Menu by model
