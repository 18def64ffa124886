/* Brak zmian: skrypt wykonywany razem z upgrade_085. */
