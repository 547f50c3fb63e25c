// Stand-in for the platform's form plug-in type, taken by callbacks.
package kd.bos.form.plugin;

public interface IFormPlugin {
}
