// Stand-in for the host platform's controls: an icon that can be clicked.
package kd.bos.form.control;

public class Vector extends Control {
}
