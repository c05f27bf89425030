/*
 * JUnit tests that run the Crackme JavaFX program inside the test JVM and check its main window,
 * menus, About and Register dialogs, with exit checked in a child JVM. The Crackme object starts
 * the program once, on first use of stage, and captures its printed output in out. fx runs a block
 * on the JavaFX thread and waits for its result, while eventually repeats a lookup until it finds
 * something or 20 seconds pass. Tests fire menu items and press dialog buttons without waiting,
 * then use dialog and closed to wait for windows to appear or go.
 */
import java.io.{ByteArrayOutputStream, PrintStream}
import java.util.concurrent.{FutureTask, TimeUnit}
import javafx.application.Platform
import javafx.scene.control.{Button, DialogPane, MenuBar, TextField}
import javafx.scene.control.ButtonBar.ButtonData
import javafx.scene.text.Text
import javafx.stage.{Stage, Window}
import org.junit.Assert._
import org.junit.{Before, Test}
import scala.collection.JavaConverters._

// Drives the real program, launched once per JVM through its own main.
object Crackme {
  val out = new ByteArrayOutputStream
  /**
   * Lazy, so main runs only on the first access; later accesses return the same showing Stage
   * titled "Crackme".
   */
  lazy val stage: Stage = {
    // Threads started here, the JavaFX ones among them, print into out.
    Console.withOut(new PrintStream(out, true)) {
      val launcher = new Thread(() => ScalaFXHelloWorld.main(Array()))
      // Daemon, so this thread does not keep the JVM alive on its own.
      launcher.setDaemon(true)
      launcher.start()
    }
    eventually(windows.collectFirst { case s: Stage if s.getTitle == "Crackme" && s.isShowing => s })
  }

  def fx[T](body: => T): T = {
    val task = new FutureTask[T](() => body)
    Platform.runLater(task)
    // Throws TimeoutException after 10 seconds; an exception from body comes back wrapped in an
    // ExecutionException.
    task.get(10, TimeUnit.SECONDS)
  }
  def eventually[T](find: => Option[T]): T = {
    val end = System.nanoTime + TimeUnit.SECONDS.toNanos(20)
    // Until the program has started JavaFX, runLater refuses work.
    def look = try fx(find) catch { case _: IllegalStateException => None }
    var found = look
    // Checks every 50 ms, so the 20 second limit allows roughly 400 lookups.
    while (found.isEmpty && System.nanoTime < end) { Thread.sleep(50); found = look }
    found.getOrElse(throw new AssertionError("not seen in time"))
  }

  // These run on the JavaFX thread.
  def windows = Window.getWindows.asScala.toList
  def menuBar = stage.getScene.getRoot.lookup(".menu-bar").asInstanceOf[MenuBar]
  def menus = menuBar.getMenus.asScala.toList.map(m => m.getText -> m.getItems.asScala.toList.map(_.getText))
  def texts = stage.getScene.getRoot.lookupAll("Text").asScala.toList.collect { case t: Text => t.getText }
  def button(pane: DialogPane, data: ButtonData) =
    // The get throws NoSuchElementException if the pane has no button with that ButtonData.
    pane.lookupButton(pane.getButtonTypes.asScala.find(_.getButtonData == data).get).asInstanceOf[Button]

  // Both may open a window that waits, so they don't wait themselves.
  def fire(item: String): Unit = Platform.runLater(() =>
    menuBar.getMenus.asScala.flatMap(_.getItems.asScala).find(_.getText == item).get.fire())
  def press(pane: DialogPane, data: ButtonData): Unit = Platform.runLater(() => button(pane, data).fire())

  def dialog(pick: Stage => Boolean): DialogPane =
    // Takes the first Stage other than the main one that passes pick, and assumes its root is a
    // DialogPane.
    eventually(windows.collectFirst { case s: Stage if s != stage && pick(s) => s.getScene.getRoot.asInstanceOf[DialogPane] })
  /**
   * Compares by reference, so it succeeds only once no window holds this exact pane.
   */
  def closed(pane: DialogPane): Unit = eventually(Some(()).filter(_ => !windows.exists(_.getScene.getRoot eq pane)))
}

// Started in a child JVM by CrackmeTest.exit.
object CrackmeExit {
  def main(args: Array[String]): Unit = {
    Crackme.stage
    Crackme.fire("Exit")
    Thread.currentThread.join() // the program's threads are daemons here: only Exit ends this JVM
  }
}

class CrackmeTest {
  import Crackme._

  /**
   * Each test touches stage so the program is up, but only the first access launches it.
   */
  @Before def launch(): Unit = stage

  @Test def start(): Unit = {
    assertTrue(fx(stage.isShowing))
    assertEquals(List("Crack", "Me"), fx(texts))
    assertEquals(List("File" -> List("Exit"), "Help" -> List("Register", "About")), fx(menus))
  }

  @Test def about(): Unit = {
    fire("About")
    val pane = dialog(_.getTitle == "About")
    assertTrue(fx(pane.getStyleClass.contains("information")))
    assertEquals("Crackme scala v 0.1", fx(pane.getHeaderText))
    assertEquals("Entre Amigos\nCrackSLatinoS\nUn saludo para ExampleFriend\n\nauthor@mail.example", fx(pane.getContentText))
    press(pane, ButtonData.OK_DONE)
    closed(pane)
  }

  def openRegister() = {
    fire("Register")
    val pane = dialog(_.getTitle == "Register")
    // Throws MatchError unless the dialog has exactly two text fields, taken in order as username
    // then serial.
    val List(username: TextField, serial: TextField) = fx(pane.lookupAll(".text-field").asScala.toList)
    (pane, username, serial)
  }

  @Test def register(): Unit = {
    val (pane, username, _) = openRegister()
    val register = fx(button(pane, ButtonData.OK_DONE))
    // Sets the text and reads the button in one JavaFX call, so the check sees the state right
    // after the change.
    def disabledWith(name: String) = fx { username.setText(name); register.isDisabled }
    assertTrue(fx(register.isDisabled))
    assertTrue(disabledWith(" tryme "))
    assertFalse(disabledWith(" tester "))
    assertTrue(disabledWith("x" * 21))
    press(pane, ButtonData.CANCEL_CLOSE)
    closed(pane)
    // The program prints this line after a cancel, and it reaches out through the Console redirect
    // set at launch.
    eventually(Some(out.toString).filter(_.contains("Dialog returned: None")))

    val (again, user, serial) = openRegister()
    fx { user.setText("tester"); serial.setText("not-a-serial") }
    press(again, ButtonData.OK_DONE)
    // Accepts any window other than the main stage.
    val error = dialog(_ => true)
    assertTrue(fx(error.getStyleClass.contains("error")))
    assertEquals("Poquito a poquito", fx(error.getHeaderText))
    assertEquals("Suave suavecito", fx(error.getContentText))
    press(error, ButtonData.OK_DONE)
    closed(error)
    // After the error, the main window's texts and Help menu are unchanged.
    assertEquals(List("Crack", "Me"), fx(texts))
    assertEquals(List("Register", "About"), fx(menus).toMap.apply("Help"))
  }

  @Test def exit(): Unit = {
    val java = System.getProperty("java.home") + "/bin/java"
    val child = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "CrackmeExit").inheritIO().start()
    // If the child runs past 60 seconds it is killed and the assertion fails; it must end on its
    // own with code 0.
    assertTrue("the program did not end", child.waitFor(60, TimeUnit.SECONDS) || { child.destroyForcibly(); false })
    assertEquals(0, child.exitValue)
  }
}
