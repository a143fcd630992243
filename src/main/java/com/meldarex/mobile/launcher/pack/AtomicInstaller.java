package com.meldarex.mobile.launcher.pack;

import java.io.File;
import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

/**
 * Instalador tudo-ou-nada: move os arquivos extraídos para a pasta do jogo, guardando os
 * substituídos em backup e desfazendo tudo se algo falhar no meio.
 */
public final class AtomicInstaller {

    /** Chamado antes de mover cada arquivo; permite simular falhas. */
    public interface FailPoint {
        /**
         * Throwing here aborts the commit and triggers the full rollback. index counts only the
         * files not skipped as protected.
         */
        void beforeMove(int index, String path) throws IOException;
    }

    /** O que de fato foi trocado/instalado. Os caminhos são os relativos aos arquivos
     *  instalados. */
    public static final class Committed {
        /**
         * Relative paths in install order. replaced counts destinations that already existed and
         * were moved to backup.
         */
        public final List<String> paths = new ArrayList<>();
        public int replaced = 0;
    }

    private AtomicInstaller() {}

    /**
     * Move os arquivos validados para dentro do diretório do jogo.
     * Protegidos são ignorados. Substituições salvam o antigo em backupDir.
     * Se algo falhar no meio: os instalados são apagados, os backups voltam para o lugar e as
     * pastas criadas são removidas, deixando o jogo igual a como estava antes de começar.
     */
    public static Committed commit(List<ZipPackExtractor.ExtractedFile> extracted,
                                   File installDir, File backupDir, FailPoint failPoint)
            throws PackException {
        // Base do rollback: o que já foi instalado e as substituições feitas.
        List<File> moved = new ArrayList<>();               // destinos recém-instalados
        // A pair is recorded only after the old file reached backup, so rollback never moves a
        // backup that is not there.
        List<File[]> backups = new ArrayList<>();       // {destino, backup} — substituições
        List<File> createdDirs = new ArrayList<>();     // pastas criadas por nós
        Committed result = new Committed();

        try {
            int index = 0;
            for (ZipPackExtractor.ExtractedFile file : extracted) {
                if (GameFilePolicy.isProtected(file.path)) continue; // protegido → pula

                File dest = PathSafety.resolveInside(installDir, file.path);
                // Folders are created before any move, so rollback can remove them, deepest first.
                mkParents(dest.getParentFile(), installDir, createdDirs);

                if (dest.isDirectory()) {
                    throw new IOException("o destino e uma pasta: " + file.path);
                }

                if (dest.exists()) {
                    // Substituição: salva o antigo antes de sobrescrever
                    File bak = PathSafety.resolveInside(backupDir, file.path);
                    // Backup folders go to a throwaway list, so rollback does not remove them.
                    mkParents(bak.getParentFile(), backupDir, new ArrayList<File>());
                    move(dest, bak);
                    backups.add(new File[]{dest, bak});
                    result.replaced++;
                }

                // Runs after the old file is in backup but before the new one lands. A failure
                // here leaves dest empty until rollback restores it.
                if (failPoint != null) failPoint.beforeMove(index, file.path);

                move(file.staged, dest);
                moved.add(dest);
                result.paths.add(file.path);
                index++;
            }
            return result;
        } catch (IOException | PackException e) {
            // Rollback never throws, so the original error is the one reported.
            rollback(moved, backups, createdDirs);
            if (e instanceof PackException) throw (PackException) e;
            throw new PackException("falha ao instalar (rollback executado): " + e.getMessage(), e);
        }
    }

    /** Cria as pastas faltantes da raiz até dir, registrando o que foi criado (para rollback). */
    private static void mkParents(File dir, File root, List<File> createdDirs) throws IOException {
        // Stops at the first existing ancestor, so createdDirs ends up parent-before-child.
        if (dir == null || dir.isDirectory()) return;
        mkParents(dir.getParentFile(), root, createdDirs); // sobe até uma pasta existente
        // If another writer created the folder meanwhile, mkdir fails but the folder exists. That
        // is accepted, and the folder is still recorded.
        if (!dir.mkdir() && !dir.isDirectory()) {
            throw new IOException("nao foi possivel criar a pasta " + dir);
        }
        createdDirs.add(dir);
    }

    private static void move(File from, File to) throws IOException {
        try {
            // Falls back to a plain replacing move only when the filesystem rejects atomic moves.
            // Other errors propagate.
            Files.move(from.toPath(), to.toPath(), StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException e) {
            // sistema de arquivos sem move atômico: move comum, substituindo o destino
            Files.move(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Installed files are deleted before backups return, so each destination is free for its move.
     * Folders go last, children before parents, since delete() only removes empty ones. Errors are
     * ignored at every step.
     */
    private static void rollback(List<File> moved, List<File[]> backups, List<File> createdDirs) {
        // 1. Desfaz os instalados (ordem reversa)
        for (int i = moved.size() - 1; i >= 0; i--) moved.get(i).delete();
        // 2. Devolve os backups
        for (int i = backups.size() - 1; i >= 0; i--) {
            File[] pair = backups.get(i);
            try { move(pair[1], pair[0]); } catch (IOException ignored) {}
        }
        // 3. Remove as pastas vazias criadas
        for (int i = createdDirs.size() - 1; i >= 0; i--) {
            createdDirs.get(i).delete(); // só remove se vazia
        }
    }

    /** Apaga recursivamente. Symlink é deletado sem seguir. Ignora tudo que não existir/erro. */
    public static void deleteTree(File node) {
        if (node == null || !node.exists()) return;
        // A symlink to a folder is deleted as a link, and its target's contents are left alone.
        if (node.isDirectory() && !Files.isSymbolicLink(node.toPath())) {
            File[] children = node.listFiles();
            if (children != null) {
                for (File c : children) deleteTree(c);
            }
        }
        node.delete();
    }

    /** Restaura o que falta a partir de backups deixados por uma instalação interrompida. */
    public static void recoverOnStartup(File installDir) {
        // Only subfolders of the backup folder are scanned, each as its own root. Loose files
        // directly inside it are not restored.
        File backupDir = new File(installDir, GameFilePolicy.DIR_BACKUP);
        if (backupDir.isDirectory()) {
            File[] kids = backupDir.listFiles();
            if (kids != null) {
                for (File b : kids) {
                    if (b.isDirectory()) restoreMissing(b, b, installDir);
                }
            }
        }
        // Depois da restauração, apaga backup, staging e downloads
        deleteTree(backupDir);
        // Cleanup runs even when no backup folder exists.
        deleteTree(new File(installDir, GameFilePolicy.DIR_STAGING));
        File downloads = new File(installDir, GameFilePolicy.DIR_DOWNLOADS);
        if (downloads.isDirectory()) deleteTree(downloads);
    }

    private static void restoreMissing(File root, File dir, File installRoot) {
        File[] children = dir.listFiles();
        if (children == null) return;
        for (File f : children) {
            if (f.isDirectory()) {
                restoreMissing(root, f, installRoot);
                continue;
            }
            // Path relative to the current backup root, with URI escapes decoded.
            String rel = root.toURI().relativize(f.toURI()).getPath(); // caminho relativo ao bak
            if (rel.isEmpty() || GameFilePolicy.isProtected(rel)) continue;
            File dest = new File(installRoot, rel);
            // Never overwrites: a file present in the game folder wins over its backup. Move
            // errors are ignored, and the backup tree is deleted afterwards either way.
            if (!dest.exists()) {              // só restaura onde ainda falta
                File parent = dest.getParentFile();
                if (parent != null) parent.mkdirs();
                try { move(f, dest); } catch (IOException ignored) {}
            }
        }
    }
}
