import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * The world screen in primary slot 0: it draws the map, walks the player, and takes the menus and
 * texts that name it as owner and the commands of the forms and text boxes.
 */
final class MainScreen extends Widget implements CommandListener {
	public void commandAction(Command command, Displayable screen) {
	}
}
