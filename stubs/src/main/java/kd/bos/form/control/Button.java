// Stand-in for the host platform's controls: a button.
package kd.bos.form.control;

public class Button extends Control {
}
