/*
 * Shows a fixed-size window with a two-word banner, a File menu and a Help menu, and checks a
 * username and serial typed into a registration dialog. The Register handler opens a modal dialog,
 * builds the expected serial from the username's character codes and compares it with the typed
 * serial. On a match it changes shared scene state: the banner's second word becomes "ED" and the
 * Help menu keeps only About. The handlers read vals declared later in the scene body, which works
 * because they run only when a menu item is chosen, after construction.
 */
import scalafx.application.JFXApp
import scalafx.application.JFXApp.PrimaryStage
import scalafx.scene.paint.{Stops, LinearGradient, Color}
import scalafx.scene.paint.Color._
import scalafx.scene.Scene
import scalafx.scene.text.Text
import scalafx.scene.effect.DropShadow
import scalafx.scene.control._
import scalafx.Includes._
import scalafx.event.ActionEvent
import scalafx.scene.layout.{GridPane, HBox}
import scalafx.geometry.Insets
import scalafx.scene.control.Alert.AlertType
import scalafx.scene.input.{KeyCode,KeyCodeCombination, KeyCombination }
object ScalaFXHelloWorld extends JFXApp {

  // Equal minimum and maximum sizes fix the window at 320 by 160.
  stage = new PrimaryStage {
    title = "Crackme"
    minWidth = 320
    maxWidth = 320
    minHeight = 160
    maxHeight = 160

    scene = new Scene {
      fill = Color.BLACK

      val fileMenu = new Menu("File")
      val exitItem = new MenuItem("Exit")
      // Ctrl+Q runs the same exit as clicking the item.
      exitItem.accelerator = new KeyCodeCombination (KeyCode.Q, KeyCombination.ControlDown)
      exitItem.onAction = {
       e: ActionEvent => {
        sys.exit(0)
       }
      }
      fileMenu.items = List(
        exitItem
      )

      val helpMenu = new Menu("Help")
      val registerItem = new MenuItem("Register")
      registerItem.accelerator = new KeyCodeCombination (KeyCode.R, KeyCombination.ControlDown)
      registerItem.onAction = {
        e: ActionEvent => {
          // Carries both field values out of the dialog through its result converter.
          case class Result(username: String, password: String)
          val usernameLabel = new Label("Username:")
          val usernameTextField = new TextField() {
              promptText = "Username"
              minWidth = 200
          }
          val passwordLabel = new Label("Serial:")
          val passwordTextField = new TextField() {
              promptText = "Serial"
          }

          val grid = new GridPane() {
              // All four controls share column 0, so each label sits above its field in rows 0 to
              // 3.
              GridPane.setConstraints(usernameLabel, 0, 0)
              GridPane.setConstraints(usernameTextField, 0, 1)
              GridPane.setConstraints(passwordLabel, 0, 2)
              GridPane.setConstraints(passwordTextField, 0, 3)
              children = List(usernameLabel, usernameTextField, passwordLabel, passwordTextField)
              vgap = 8
              padding = Insets(20)
          }
          val dialog = new Dialog[Result]() {
              // Making the main stage the owner keeps the dialog tied to that window while
              // showAndWait blocks.
              initOwner(stage)
              title = "Register"
              dialogPane().content = grid
          }
          val registerButtonType = new ButtonType("Register", ButtonBar.ButtonData.OKDone)
          dialog.dialogPane().buttonTypes = List(registerButtonType, ButtonType.Cancel)

          // The register button starts disabled until a valid username is entered.
          dialog.dialogPane().lookupButton(registerButtonType).disable = true

          // Allow registering only while the trimmed username is 6 to 20 characters long.
          usernameTextField.text.onChange { (_, _, newValue) =>
              dialog.dialogPane().lookupButton(registerButtonType).disable = newValue.trim().length() < 6 || newValue.trim().length() > 20
          }
          // Only the Register button produces a Result; Cancel or closing the dialog produces no
          // value, which the None case handles.
          dialog.resultConverter = { dialogButton =>
              if (dialogButton == registerButtonType) {
                  Result(usernameTextField.text.value, passwordTextField.text.value)
              }
              else null
          }
          // Blocks until the dialog closes, so the check below sees the final input.
          val result = dialog.showAndWait()
          result match {
              case Some(Result(u,p)) =>
                  // Each character of the untrimmed username becomes a byte whose decimal text is
                  // appended; for "abcdef" the codes 97 98 99 100 101 102 give "979899100101102".
                  var sum = ""
                  val valores = u.map(_.toByte)
                  valores.foreach{ (x: Byte) =>
                        sum += x.toString()
                  }
                  val x = 1000000000000L
                  // The remainder by 10^12 keeps the last twelve digits, here 899100101102.
                  val y = BigInt(sum) mod x
                  val z = y.toString()
                  var serial = ""
                  // The twelve digits are split into three groups of four joined by hyphens,
                  // giving 8991-0010-1102 for "abcdef".
                  serial += z.subSequence(0, 4)
                  serial += "-"
                  serial += z.subSequence(4, 8)
                  serial += "-"
                  serial += z.subSequence(8, 12)
                  // Plain string equality, so the hyphens must be present and no extra spaces are
                  // allowed.
                  if ( p == serial ) {
                      new Alert(AlertType.Information) {
                        headerText = "Success"
                        contentText =  "Claro que si wapi!"
                      }.showAndWait()

                      // Putting edTxt in place of meTxt changes the banner, and leaving
                      // registerItem out of the list removes Register from the menu.
                      txtHBox.children = List(crackTxt, edTxt)
                      helpMenu.items = List(aboutItem)
                  }
                  else {
                      new Alert(AlertType.Error) {
                        headerText = "Poquito a poquito"
                        contentText =  "Suave suavecito"
                      }.showAndWait()
                  }

              // Reached when the dialog is cancelled or closed.
              case None => println("Dialog returned: None")
          }
        }
      }

      // Declared after the Register handler that uses it; that reference is read only when the
      // handler runs.
      val aboutItem = new MenuItem("About")
      aboutItem.accelerator = new KeyCodeCombination (KeyCode.A, KeyCombination.ControlDown)
      aboutItem.onAction = {
       e: ActionEvent => {
        new Alert(AlertType.Information) {
          initOwner(stage)
          title = "About"
          headerText = "Crackme scala v 0.1"
          contentText =  "Entre Amigos\nCrackSLatinoS\nUn saludo para ExampleFriend\n\nauthor@mail.example"
        }.showAndWait()
       }
      }

      helpMenu.items = List(
        registerItem,
        aboutItem
      )

      val menuBar = new MenuBar {
        menus = List(
          fileMenu,
          helpMenu
        )
        minWidth = 350
      }

      val crackTxt = new Text {
        text = "Crack"
        style = "-fx-font-size: 52pt"
        // Setting endX to 0 leaves only a vertical direction, so the colour runs from the first
        // stop at the top to the second at the bottom.
        fill = new LinearGradient(
          endX = 0,
          stops = Stops(Cyan, ALICEBLUE))
          effect = new DropShadow {
            color = DodgerBlue
            radius = 25
            spread = 0.25
          }
      }

      val meTxt = new Text {
        text = "Me"
        style = "-fx-font-size: 52pt"
        fill = new LinearGradient(
          endX = 0,
          stops = Stops(AZURE, DARKBLUE))
          effect = new DropShadow {
            color = DodgerBlue
            radius = 25
            spread = 0.25
          }
      }

      // Not placed in the scene at first; it enters txtHBox only after a correct serial.
      val edTxt = new Text {
        text = "ED"
        style = "-fx-font-size: 52pt"
        fill = new LinearGradient(
          endX = 0,
          stops = Stops(GOLD, DARKRED))
          effect = new DropShadow {
            color = INDIANRED
            radius = 25
            spread = 0.25
          }
      }

      val txtHBox = new HBox {
        padding = Insets(20)
        children = List(
          crackTxt,
          meTxt
        )
      }

      // Listed after txtHBox, so the menu bar is drawn above the banner where the two overlap.
      content = List(
        txtHBox,
        menuBar
      )
    }
  }
}
