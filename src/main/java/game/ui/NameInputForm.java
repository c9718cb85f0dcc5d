/*
 * A full-screen form that asks for the player's name. OK with a non-empty name stores it in
 * GameConstants.playerName, switches the game canvas to scene 11 and saves data, while OK with an
 * empty name shows a hint instead. OK and back both return to the canvas.
 */
package game.ui;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

//输入名字的界面
public class NameInputForm extends Form implements CommandListener {

    Command okCommand;
    Command backCommand;
    TextField nameField;
    //提示信息，名字不能为空
    String emptyNameMessage="名字不能为空";

    public NameInputForm() {
        super("");
        // Types 4 and 7 are Command.OK and Command.EXIT, both at priority 1.
        okCommand = new Command("确定", 4, 1);
        backCommand=new Command("返回",7,1);
        // Names are capped at 4 characters, and constraint 0 is TextField.ANY.
        nameField = new TextField("请输入姓名:", "", 4, 0);
        append(nameField);
        addCommand(okCommand);
        addCommand(backCommand);
        setCommandListener(this);
    }

    public void commandAction(Command c, Displayable d) {
        if (c == okCommand) {
            if(nameField.getString().length()>0){
                //保存用户输入的姓名
                GameConstants.playerName=nameField.getString();
                MainMidlet.getInstance().gameCanvas.switchScene((byte)11);
                MenuScreen2.saveData();
            }else{
                //用户输入的名字为空
                MainMidlet.getInstance().gameCanvas.showHint(emptyNameMessage);
            }
            // This runs after both outcomes, so the empty-name hint is seen on the canvas.
            MainMidlet.getInstance().showCanvas();
        }else if(c==backCommand){
            MainMidlet.getInstance().showCanvas();
        }
    }

    public void clearFields() {
        okCommand = null;
        backCommand=null;
        nameField = null;
        emptyNameMessage=null;
    }
}
