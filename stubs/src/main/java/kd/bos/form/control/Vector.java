// Stand-in for the host platform's controls: a vector (a panel of the layout).
package kd.bos.form.control;

public class Vector extends Control {
}
