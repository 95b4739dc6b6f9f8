/*
 * Stand-in for the platform: a form view of the host, which opens other forms.
 */
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public interface IFormView {

    void showForm(ListShowParameter parameter);
}
